package net.garnolor.antiesp

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

import org.bukkit.Bukkit
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.scheduler.BukkitTask

/**
 * Drives [DeepRenderService]. Tracks each player's position and works out the
 * set of chunks that must be sent real: a ring around the player while below
 * the cutoff, and a ring around every breached chunk within the restore radius.
 * Chunks in that zone that were sent deep-rendered are queued on
 * [DeepRenderRestorer].
 */
class DeepRenderController(
	private val plugin: AstralAntiEspPlugin,
	private val service: DeepRenderService,
	private val restorer: DeepRenderRestorer
) : Listener {

	companion object {
		/** Players with this permission always see real chunks. */
		const val BYPASS_PERMISSION = "astralantiesp.bypass"

		// View distance used briefly to make the client drop and re-request its chunks.
		private const val COLLAPSED_VIEW_DISTANCE = 2
	}

	private var task: BukkitTask? = null

	/** Minimum build height per world, cached on first use. */
	private val worldMinY = ConcurrentHashMap<UUID, Int>()

	/** Worlds whose geometry changed somewhere at the cutoff since the last tick. */
	private val dirtyWorlds: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

	/** Set once the cave-protection warning has been logged. */
	private var caveProtectionWarned = false

	/** Players whose view distance is being cycled to force a resend at this moment. */
	private val cycling: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

	fun start() {
		stop()
		if (!service.start()) {
			return
		}
		// Newly discovered breaches mark their world so the next tick recomputes zones there.
		service.onBreachDiscovered = { worldId -> dirtyWorlds.add(worldId) }
		val s = service.settings
		for (player in Bukkit.getOnlinePlayers()) {
			val state = service.stateOf(player.uniqueId)
			state.resetChunks()
			evaluate(player, state, recenter = true)
			// Make the client re-request chunks it already has so they go through the service.
			resendChunks(player)
		}
		restorer.start()
		task = Bukkit.getScheduler().runTaskTimer(plugin, Runnable { tick() }, s.checkIntervalTicks, s.checkIntervalTicks)
		plugin.logger.info(
			"deep-render active: everything at/below y=${s.fakeTopY} " +
				"is sent as deepslate. Chunks you can see into are restored within ${s.restoreRadius} " +
				"chunks; below y=${s.enterBelowY} the nearest ${s.belowZeroRadius} chunks stay real. " +
				"Bypass: $BYPASS_PERMISSION"
		)
	}

	fun stop() {
		task?.cancel()
		task = null
		restorer.stop()
		service.onBreachDiscovered = null
		service.stop()
		worldMinY.clear()
		dirtyWorlds.clear()
		cycling.clear()
	}

	// ---- player lifecycle ----

	@EventHandler(priority = EventPriority.MONITOR)
	fun onJoin(event: PlayerJoinEvent) {
		if (!service.settings.enabled) return
		val state = service.stateOf(event.player.uniqueId)
		state.resetChunks()
		evaluate(event.player, state, recenter = true)
	}

	@EventHandler(priority = EventPriority.MONITOR)
	fun onQuit(event: PlayerQuitEvent) {
		service.forget(event.player.uniqueId)
	}

	@EventHandler(priority = EventPriority.MONITOR)
	fun onWorldChange(event: PlayerChangedWorldEvent) {
		if (!service.settings.enabled) return
		val state = service.stateOf(event.player.uniqueId)
		state.resetChunks()
		evaluate(event.player, state, recenter = true)
	}

	@EventHandler(priority = EventPriority.MONITOR)
	fun onRespawn(event: PlayerRespawnEvent) {
		if (!service.settings.enabled) return
		val player = event.player
		val state = service.stateOf(player.uniqueId)
		state.resetChunks()
		// Evaluate a tick later, once the player is at the respawn location.
		Bukkit.getScheduler().runTask(plugin, Runnable {
			if (player.isOnline) evaluate(player, state, recenter = true)
		})
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	fun onTeleport(event: PlayerTeleportEvent) {
		if (!service.settings.enabled) return
		val player = event.player
		val state = service.stateOf(player.uniqueId)
		// Evaluate a tick later, once the player is at the destination.
		Bukkit.getScheduler().runTask(plugin, Runnable {
			if (player.isOnline) evaluate(player, state, recenter = true)
		})
	}

	// ---- breach discovery ----

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	fun onBlockBreak(event: BlockBreakEvent) = touch(event.block)

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	fun onBlockPlace(event: BlockPlaceEvent) = touch(event.block)

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	fun onEntityExplode(event: EntityExplodeEvent) {
		for (block in event.blockList()) touch(block)
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	fun onBlockExplode(event: BlockExplodeEvent) {
		for (block in event.blockList()) touch(block)
	}

	private fun touch(block: Block) {
		val s = service.settings
		if (!s.enabled) return
		// Only blocks at the cutoff or one above it invalidate the chunk's cached profile.
		if (block.y != s.fakeTopY && block.y != s.fakeTopY + 1) return
		val worldId = block.world.uid
		if (service.invalidateProfile(worldId, DeepRenderService.key(block.x shr 4, block.z shr 4))) {
			dirtyWorlds.add(worldId)
		}
	}

	// ---- the per-interval pass ----

	private fun tick() {
		val s = service.settings
		if (!s.enabled) return
		// Take and clear the dirty worlds for this pass.
		val dirty = if (dirtyWorlds.isEmpty()) emptySet() else {
			val snapshot = HashSet(dirtyWorlds)
			dirtyWorlds.clear()
			snapshot
		}
		for (player in Bukkit.getOnlinePlayers()) {
			val state = service.stateOf(player.uniqueId)
			evaluate(player, state, recenter = state.worldId != null && state.worldId in dirty)
		}
	}

	fun isCyclingViewDistance(uuid: UUID): Boolean = uuid in cycling

	private fun evaluate(player: Player, state: PlayerRenderState, recenter: Boolean = false) {
		val s = service.settings
		val world = player.world
		val worldId = world.uid
		val worldName = world.name

		val inactiveReason = inactiveReason(player, worldName, s)
		val nowActive = inactiveReason == null
		val wasActive = state.active
		if (s.debug && nowActive != wasActive) {
			plugin.logger.info(
				if (nowActive) "deep-render ACTIVE for ${player.name}"
				else "deep-render INACTIVE for ${player.name}: $inactiveReason"
			)
		}

		if (state.worldId != worldId) {
			// Chunk states belong to the previous world; start over in the new one.
			state.worldId = worldId
			state.worldMinY = worldMinY.computeIfAbsent(worldId) { world.minHeight }
			state.resetChunks()
		}
		state.active = nowActive
		if (!nowActive) {
			state.realZone = emptySet()
			return
		}

		// Hysteresis: enter the below zone under enterBelowY, leave it only above exitAboveY.
		val y = player.location.y
		val wasBelow = state.belowZone
		val below = when {
			!wasBelow && y < s.enterBelowY -> true
			wasBelow && y > s.exitAboveY   -> false
			else                           -> wasBelow
		}

		val chunkX = player.location.blockX shr 4
		val chunkZ = player.location.blockZ shr 4
		val viewDistance = player.sendViewDistance
		val viewChanged = viewDistance != state.viewDistance
		val changed = recenter || !wasActive || below != wasBelow ||
			chunkX != state.chunkX || chunkZ != state.chunkZ || (below && viewChanged)

		state.belowZone = below
		state.chunkX = chunkX
		state.chunkZ = chunkZ
		state.viewDistance = viewDistance
		if (!changed) return

		recomputeRealZone(state, s)
	}

	/** Why deep-render is off for this player, or `null` if it applies. */
	private fun inactiveReason(player: Player, worldName: String, s: DeepRenderSettings): String? =
		when {
			s.worlds.isNotEmpty() && worldName.lowercase() !in s.worlds ->
				"world '$worldName' is not in deep-render.worlds"
			player.hasPermission(BYPASS_PERMISSION) -> "has $BYPASS_PERMISSION"
			else -> null
		}

	private fun warnCaveProtectionOnce(zoneSize: Int, restoreRadius: Int) {
		if (caveProtectionWarned) return
		caveProtectionWarned = true
		plugin.logger.warning(
			"deep-render: cave protection is keeping $zoneSize chunks real around a player " +
				"who is ABOVE the cutoff. y=${service.settings.fakeTopY} sits inside the cave band, so most " +
				"chunks have an opening and almost nothing ends up faked - the deep layer will not look " +
				"solid, and every one of those chunks costs a block-update burst. Set deep-render.restore-radius " +
				"to 0 in config.yml (currently $restoreRadius) for a solid floor, then /antiesp reload."
		)
	}

	// ---- real-zone maintenance ----

	/**
	 * Rebuilds the set of chunks sent real: a square around the player while in
	 * the below zone, plus a [DeepRenderSettings.breachRing] square around every
	 * breached chunk within [DeepRenderSettings.restoreRadius]. Chunks in the zone
	 * that were sent deep-rendered are queued for restore.
	 */
	private fun recomputeRealZone(state: PlayerRenderState, s: DeepRenderSettings) {
		val worldId = state.worldId ?: return
		val cx = state.chunkX
		val cz = state.chunkZ

		val zone = HashSet<Long>()
		if (state.belowZone) {
			// Optionally widen the ring to cover the whole send view distance plus one chunk.
			val radius = if (s.belowZeroFollowViewDistance) max(s.belowZeroRadius, state.viewDistance + 1) else s.belowZeroRadius
			for (dx in -radius..radius) {
				for (dz in -radius..radius) {
					zone.add(DeepRenderService.key(cx + dx, cz + dz))
				}
			}
		}

		val restoreRadius = s.restoreRadius
		val breachRing = s.breachRing
		if (restoreRadius <= 0) {
			state.realZone = zone
			for (zoneKey in zone) {
				if (state.chunks[zoneKey] == ChunkRenderState.DEEP_RENDERED) restorer.enqueue(state, zoneKey)
			}
			if (s.debug) {
				plugin.logger.info("deep-render zone for ${state.uuid}: below=${state.belowZone} chunk=$cx,$cz real=${zone.size} queued=${state.restoreQueue.size} (cave-protection off)")
			}
			return
		}

		for (dx in -restoreRadius..restoreRadius) {
			for (dz in -restoreRadius..restoreRadius) {
				val bx = cx + dx
				val bz = cz + dz
				if (service.breached(worldId, DeepRenderService.key(bx, bz)) == true) {
					for (ox in -breachRing..breachRing) {
						for (oz in -breachRing..breachRing) {
							zone.add(DeepRenderService.key(bx + ox, bz + oz))
						}
					}
				}
			}
		}

		state.realZone = zone

		// Above the cutoff, more than half the restore square being real means the cutoff sits in the cave band.
		if (!state.belowZone && zone.size > (2 * restoreRadius + 1) * (2 * restoreRadius + 1) / 2) {
			warnCaveProtectionOnce(zone.size, restoreRadius)
		}

		for (zoneKey in zone) {
			if (state.chunks[zoneKey] == ChunkRenderState.DEEP_RENDERED) restorer.enqueue(state, zoneKey)
		}
		if (s.debug) {
			plugin.logger.info("deep-render zone for ${state.uuid}: below=${state.belowZone} chunk=$cx,$cz real=${zone.size} queued=${state.restoreQueue.size}")
		}
	}

	/**
	 * Forces the client to drop and re-request its chunks by briefly collapsing
	 * the send view distance, then restoring it two ticks later.
	 */
	private fun resendChunks(player: Player) {
		val targetMaxViewDistance = player.sendViewDistance
		if (targetMaxViewDistance <= COLLAPSED_VIEW_DISTANCE) return
		cycling.add(player.uniqueId)
		player.sendViewDistance = COLLAPSED_VIEW_DISTANCE
		Bukkit.getScheduler().runTaskLater(plugin, Runnable {
			if (player.isOnline) player.sendViewDistance = targetMaxViewDistance
			cycling.remove(player.uniqueId)
		}, 2L)
	}
}
