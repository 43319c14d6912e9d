package net.garnolor.antiesp

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.util.Vector3i
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange
import io.github.retrooper.packetevents.util.SpigotConversionUtil
import org.bukkit.Bukkit
import org.bukkit.ChunkSnapshot
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * Restores real chunk data, rate-limited, for the player around them.
 *
 * Two rates are enforced at once: a global one (bounded server-wide work per tick) and a per-player sub-budget (so a
 * single player moving fast cannot monopolise the whole budget and starve other players of restores). Chunks closer
 * than the current queue head jump the queue.
 */
class DeepRenderRestorer(
    private val plugin: AstralAntiEspPlugin,
    private val service: DeepRenderService,
) {
    private var task: BukkitTask? = null
    private var rotation = 0

    fun start() {
        // Cancels any running timer so a repeated start never leaves two pumps.
        stop()
        task = Bukkit.getScheduler().runTaskTimer(plugin, Runnable { pump() }, 1L, 1L)
    }

    fun stop() {
        task?.cancel()
        task = null
    }

    /** Queue a chunk for restoration. A no-op if it is already queued or not deep-rendered. */
    fun enqueue(
        state: PlayerRenderState,
        key: Long,
    ) {
        if (state.chunks[key] != ChunkRenderState.DEEP_RENDERED) return
        if (!state.queued.add(key)) return
        // Keep the queue reasonably distance-ordered so the submerged player's surroundings pop in first.
        val head = state.restoreQueue.firstOrNull()
        // Only the head is compared, so the queue is roughly ordered, not sorted; a chunk nearer
        // than the head jumps to the front, otherwise it waits at the tail.
        if (head != null && distanceSq(state, key) < distanceSq(state, head)) {
            state.restoreQueue.addFirst(key)
        } else {
            state.restoreQueue.addLast(key)
        }
    }

    private fun distanceSq(
        state: PlayerRenderState,
        key: Long,
    ): Long {
        // Widen before squaring so large chunk offsets cannot overflow Int.
        val dx = (DeepRenderService.keyX(key) - state.chunkX).toLong()
        val dz = (DeepRenderService.keyZ(key) - state.chunkZ).toLong()
        return dx * dx + dz * dz
    }

    private fun pump() {
        val s = service.settings
        if (!s.enabled) return

        val states = service.onlineStates().filter { it.restoreQueue.isNotEmpty() }
        if (states.isEmpty()) return

        var budget = s.restoresPerTickGlobal
        // Rotate the starting player each tick so everyone gets served even under contention.
        rotation = (rotation + 1) % states.size
        for (offset in states.indices) {
            if (budget <= 0) break
            val state = states[(rotation + offset) % states.size]
            val target = Bukkit.getPlayer(state.uuid)?.takeIf { it.isOnline }
            if (target == null) {
                // The player is gone; drop everything pending for them.
                state.restoreQueue.clear()
                state.queued.clear()
                continue
            }
            var perPlayer = s.restoresPerTickPlayer
            while (perPlayer > 0 && budget > 0) {
                val key = state.restoreQueue.removeFirstOrNull() ?: break
                state.queued.remove(key)
                // An entry that is no longer DEEP_RENDERED is stale; skip it rather than restore it.
                if (state.chunks[key] != ChunkRenderState.DEEP_RENDERED) continue
                // Only a successful restore consumes budget; stale entries are dropped for free.
                if (restore(target, state, key, s)) {
                    perPlayer--
                    budget--
                } else {
                    // Could not restore right now (chunk unloaded). Put it back at the tail so we retry
                    // once it loads; do not spin on it.
                    state.queued.add(key)
                    state.restoreQueue.addLast(key)
                    // Without the break, a queue of only unloaded chunks would cycle forever
                    // within one tick.
                    break
                }
            }
        }
    }

    /** Restore one chunk for [target]. Returns false if it can't be done yet. */
    private fun restore(
        target: Player,
        state: PlayerRenderState,
        key: Long,
        s: DeepRenderSettings,
    ): Boolean {
        val world = target.world
        val cx = DeepRenderService.keyX(key)
        val cz = DeepRenderService.keyZ(key)
        // Never force a chunk load for a restore.
        if (!world.isChunkLoaded(cx, cz)) return false
        val chunk = world.getChunkAt(cx, cz)

        // Snapshot and block-entity list are taken on the main thread; the packet diff is built off-thread.
        val snapshot: ChunkSnapshot = chunk.getChunkSnapshot(false, false, false)
        val tiles =
            chunk.tileEntities
                .filter { it.y <= s.fakeTopY }
        val minY = world.minHeight

        // Mark REAL before rendering so a later restore decision can never double-handle it.
        state.chunks[key] = ChunkRenderState.REAL

        Bukkit.getScheduler().runTaskAsynchronously(
            plugin,
            Runnable {
                runCatching { sendDiff(target, snapshot, cx, cz, minY, s) }
                    .onFailure { plugin.logger.warning("deep-render restore of chunk $cx,$cz failed: ${it.message}") }
            },
        )

        if (tiles.isNotEmpty()) {
            // Delay slightly so the chunk data lands before the block-entity data that hangs off it.
            Bukkit.getScheduler().runTaskLater(
                plugin,
                Runnable {
                    // The player may leave during the three-tick delay.
                    if (!target.isOnline) return@Runnable
                    runCatching { target.sendBlockChanges(tiles) }
                        .onFailure {
                            plugin.logger.warning("deep-render block-entity restore of $cx,$cz failed: ${it.message}")
                        }
                },
                3L,
            )
        }
        return true
    }

    /**
     * Send every real block in the chunk from the world bottom up to the fake top that differs from the fill, so
     * air/water/lava pockets and ore show up in place without inflating the packet with solid fill.
     */
    private fun sendDiff(
        target: Player,
        snap: ChunkSnapshot,
        cx: Int,
        cz: Int,
        minY: Int,
        s: DeepRenderSettings,
    ) {
        val user = PacketEvents.getAPI().playerManager.getUser(target) ?: return
        val cache = HashMap<BlockData, Int>()
        var y = minY
        while (y <= s.fakeTopY) {
            // Clamps the last section so nothing above fakeTopY is sent; with minY -64 and
            // fakeTopY 10, the final pass starts at y 0 and covers ly 0..10.
            val maxLy = minOf(15, s.fakeTopY - y)
            val blocks = ArrayList<WrapperPlayServerMultiBlockChange.EncodedBlock>()
            for (ly in 0..maxLy) {
                val worldY = y + ly
                for (lx in 0..15) {
                    for (lz in 0..15) {
                        val data = snap.getBlockData(lx, worldY, lz)
                        // Each distinct block state is converted once per chunk instead of once
                        // per block.
                        val id = cache.getOrPut(data) { SpigotConversionUtil.fromBukkitBlockData(data).globalId }
                        if (id == service.fillStateId(s)) continue
                        blocks.add(WrapperPlayServerMultiBlockChange.EncodedBlock(id, lx, ly, lz))
                    }
                }
            }
            if (blocks.isNotEmpty()) {
                // Arithmetic shift floors negative heights, so y -64 maps to section -4, and ly
                // stays relative to that section's base.
                val section = Vector3i(cx, y shr 4, cz)
                user.sendPacket(WrapperPlayServerMultiBlockChange(section, false, blocks.toTypedArray()))
            }
            y += 16
        }
    }
}
