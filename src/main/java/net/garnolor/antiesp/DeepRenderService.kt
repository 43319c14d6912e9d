/*
 * Hides the world at and below a configured height from each tracked player by rewriting outgoing
 * packets in a packetevents listener. Chunk sections at or below the fake top are replaced with a
 * fill block, and tile entities in that range are dropped. Each player's PlayerRenderState records
 * whether a chunk was sent REAL or DEEP_RENDERED, and block-change packets are cancelled or
 * trimmed only for DEEP_RENDERED chunks. A per-world LRU caches whether each column is breached,
 * meaning open at the fake top. Breached columns near the player are sent real. start must succeed
 * before anything is rewritten, and stop unregisters the listener and clears all player and world
 * caches.
 */
package net.garnolor.antiesp

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketListenerAbstract
import com.github.retrooper.packetevents.event.PacketListenerPriority
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk
import com.github.retrooper.packetevents.protocol.world.chunk.Column
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette
import com.github.retrooper.packetevents.protocol.world.chunk.palette.PaletteType
import com.github.retrooper.packetevents.protocol.world.chunk.palette.SingletonPalette
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk

import io.github.retrooper.packetevents.util.SpigotConversionUtil

import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max

import org.bukkit.Bukkit
import org.bukkit.Material

/**
 * Rewrites outgoing chunk and block-change packets so that everything at or
 * below the configured fake top is replaced with a fill block, except in a
 * player's real zone or near breached columns.
 *
 * Chunk packets are parsed with packetevents. If packetevents is missing the
 * service stays off; if parsing fails, the packet passes through unmodified.
 */
class DeepRenderService(private val plugin: AstralAntiEspPlugin) {

    /**
     * The listener copies this into a local once per packet, so one packet is handled under one
     * snapshot even if start or stop replaces it meanwhile.
     */
    @Volatile var settings: DeepRenderSettings = DeepRenderSettings.DISABLED
        private set

    /**
     * Packets for a player with no entry here pass through untouched; entries are created only by
     * stateOf.
     */
    private val states = ConcurrentHashMap<UUID, PlayerRenderState>()
    /**
     * One verdict cache per world id; its capacity is fixed from the settings in force when the
     * world's first chunk is profiled.
     */
    private val profiles = ConcurrentHashMap<UUID, ProfileCache>()
    private var listener: PacketListenerAbstract? = null
    /**
     * Fired with the world id only when a fresh analysis finds a breach; verdicts served from the
     * cache do not fire it again.
     */
    @Volatile var onBreachDiscovered: ((UUID) -> Unit)? = null

    /**
     * -1 means no id is resolved yet; start resets this and cachedFillFor so a reload resolves the
     * fill block again even if its name is unchanged.
     */
    @Volatile private var cachedFillId = -1
    @Volatile private var cachedFillFor = ""
    /** 0 = unknown, 1 = opaque, 2 = transparent */
    private val transparency = ByteArray(65536)
    /**
     * Set by the first parse failure and never cleared, not even by stop or start, so warnOnce
     * logs at most one message.
     */
    @Volatile private var warned = false

    /**
     * Matches the packetevents plugin under either capitalization of its name.
     */
    val available: Boolean
        get() = Bukkit.getPluginManager().getPlugin("packetevents") != null ||
                Bukkit.getPluginManager().getPlugin("PacketEvents") != null

    /** Global state id of the fill block, cached per fill-block name. */
    fun fillStateId(s: DeepRenderSettings): Int {
        // The cached id is reused only while it is set (not -1) and was resolved for the same
        // name. Changing the name from one block to another re-resolves and overwrites both
        // fields.
        val cached = cachedFillId
        if (cached >= 0 && cachedFillFor == s.fillBlock) return cached
        val resolved = resolveFill(s.fillBlock)
        cachedFillFor = s.fillBlock
        cachedFillId = resolved
        return resolved
    }

    /**
     * An unknown name, or a material that is not a block, logs a warning and resolves to
     * DEEPSLATE. Because the cache keys on the requested name, the warning repeats only after the
     * cache is reset.
     */
    private fun resolveFill(name: String): Int {
        val material = Material.matchMaterial(name)
        if (material == null || !material.isBlock) {
            plugin.logger.warning(
                "deep-render.fill-block '$name' is not a block Bukkit knows - " +
                        "falling back to DEEPSLATE."
            )
            return SpigotConversionUtil.fromBukkitBlockData(Material.DEEPSLATE.createBlockData()).globalId
        }
        return SpigotConversionUtil.fromBukkitBlockData(material.createBlockData()).globalId
    }

    /** Rejects a fill block that resolves to the AIR state id. */
    fun validateFill(s: DeepRenderSettings): Boolean {
        // Resolving here also fills the id cache as a side effect, so packet handling after a
        // successful start reuses this id.
        val id = fillStateId(s)
        val airId = SpigotConversionUtil.fromBukkitBlockData(Material.AIR.createBlockData()).globalId
        if (id == airId) {
            plugin.logger.severe(
                "deep-render.fill-block '${s.fillBlock}' resolved to AIR (state id $id). " +
                        "That would replace the deep world with open sky, so deep-render is " +
                        "staying off. Check the block name."
            )
            return false
        }
        plugin.logger.info("deep-render fill block '${s.fillBlock}' -> state id $id")
        return true
    }

    /** Registers the packet listener, stopping any previous one first. */
    fun start(): Boolean {
        // Stopping first means a repeated start never leaves two listeners registered, and it
        // drops caches built under the old settings.
        stop()
        val loaded = DeepRenderSettings.of(plugin)
        if (!loaded.enabled) {
            settings = DeepRenderSettings.DISABLED
            return false
        }
        if (!available) {
            plugin.logger.warning(
                "deep-render is enabled but PacketEvents is not installed - chunk data " +
                        "cannot be rewritten without it. DeepRender stays off."
            )
            settings = DeepRenderSettings.DISABLED
            return false
        }
        cachedFillId = -1
        cachedFillFor = ""
        if (!validateFill(loaded)) {
            settings = DeepRenderSettings.DISABLED
            return false
        }
        settings = loaded
        val created = object : PacketListenerAbstract(PacketListenerPriority.NORMAL) {
            override fun onPacketSend(e: PacketSendEvent) {
                // Settings are re-read per packet.
                val s = settings
                // Guards against packets that arrive after stop has set DISABLED but before the
                // listener is fully unregistered.
                if (!s.enabled) return
                when (e.packetType) {
                    PacketType.Play.Server.CHUNK_DATA -> onChunkData(e, s)
                    PacketType.Play.Server.UNLOAD_CHUNK -> onUnloadChunk(e)
                    PacketType.Play.Server.BLOCK_CHANGE -> onBlockChange(e, s)
                    PacketType.Play.Server.MULTI_BLOCK_CHANGE -> onMultiBlockChange(e, s)
                }
            }
        }
        PacketEvents.getAPI().eventManager.registerListener(created)
        listener = created
        return true
    }

    fun stop() {
        // Any exception from unregistering is swallowed so the remaining teardown still runs.
        listener?.let { runCatching { PacketEvents.getAPI().eventManager.unregisterListener(it) } }
        listener = null
        settings = DeepRenderSettings.DISABLED
        states.clear()
        profiles.clear()
    }

    /**
     * Creates state on demand, while peek only reads and never creates.
     */
    fun stateOf(uuid: UUID): PlayerRenderState = states.computeIfAbsent(uuid) { PlayerRenderState(it) }
    fun peek(uuid: UUID): PlayerRenderState? = states[uuid]
    fun onlineStates(): Collection<PlayerRenderState> = states.values
    fun forget(uuid: UUID) { states.remove(uuid) }

    /**
     * New caches take their capacity from the current settings.
     */
    private fun cacheFor(worldId: UUID): ProfileCache =
        profiles.computeIfAbsent(worldId) { ProfileCache(settings.profileCacheSize) }

    /** Breached verdict for a column if already profiled, else null. */
    fun breached(worldId: UUID, key: Long): Boolean? = profiles[worldId]?.get(key)

    /** Drops one cached verdict so that column is re-analysed on its next chunk packet. */
    fun invalidateProfile(worldId: UUID, key: Long): Boolean = profiles[worldId]?.invalidate(key) ?: false

    /**
     * Drops every cached verdict for the world at once.
     */
    fun forgetWorld(worldId: UUID) { profiles.remove(worldId) }

    // --------------------------------------------------------------------
    // Chunk serving
    // --------------------------------------------------------------------

    private fun onChunkData(e: PacketSendEvent, s: DeepRenderSettings) {
        // A chunk is left unmodified when there is no user, no state, an inactive state, or no
        // known world.
        val uuid = e.user?.uuid ?: return
        val state = states[uuid] ?: return
        if (!state.active) return
        val worldId = state.worldId ?: return

        // On a parse failure the packet goes out unchanged and only the first failure is logged.
        val wrapper = try {
            WrapperPlayServerChunkData(e)
        } catch (ex: Exception) {
            warnOnce("deep-render could not parse a chunk packet (${ex.javaClass.simpleName}: ${ex.message}) - passing it through unmodified.")
            return
        }
        val column = wrapper.column
        val sections = column.chunks
        if (sections.isEmpty()) return

        // Profiling runs on the unmodified sections, before any rewriting. The verdict is cached
        // per world, so other players receiving the same column reuse it without analysing it
        // again.
        val key = key(column.x, column.z)
        val minY = state.worldMinY
        val cache = cacheFor(worldId)
        val breached = cache.get(key) ?: run {
            val analysed = analyse(sections, minY, s)
            cache.put(key, analysed)
            if (analysed) onBreachDiscovered?.invoke(worldId)
            analysed
        }

        // Chunks in the real zone, and breached chunks within the restore radius,
        // are served unmodified.
        if (key in state.realZone ||
            (s.restoreRadius > 0 && breached && withinRestoreRadius(state, column.x, column.z, s))
        ) {
            // Marking the chunk REAL lets later block changes in it pass through.
            state.chunks[key] = ChunkRenderState.REAL
            return
        }

        val fillId = fillStateId(s)
        var rewrote = false
        // Worked example with minY -64 and fakeTopY 0. Section 3 (base -16, top -1) is fully
        // faked. Section 4 (base 0) is partial with topLocal 0, so only its bottom layer is
        // filled. Section 5 (base 16) is skipped.
        for (i in sections.indices) {
            // World Y of the section's lowest block.
            val sectionBase = minY + i * 16
            if (sectionBase > s.fakeTopY) continue
            // A null section is left as it is and does not count as a rewrite.
            val chunk = sections[i] ?: continue
            if (sectionBase + 15 <= s.fakeTopY) {
                sections[i] = fullFake(chunk, fillId)
            } else {
                sections[i] = partialFake(chunk, fillId, s.fakeTopY - sectionBase)
            }
            rewrote = true
        }

        // Tile entities inside the faked range are dropped along with their blocks.
        val tiles = column.tileEntities
        // Only tile entities strictly above the fake top are kept.
        val keptTiles = tiles.filter { it.y > s.fakeTopY }.toTypedArray()
        // When nothing changed, the packet is not re-encoded. The chunk is still marked
        // DEEP_RENDERED so that later updates below the fake top get dropped.
        if (!rewrote && keptTiles.size == tiles.size) {
            state.chunks[key] = ChunkRenderState.DEEP_RENDERED
            return
        }

        // The column is rebuilt with the new sections and tiles, keeping the heightmaps when the
        // original had them.
        wrapper.column = if (column.hasHeightMaps()) {
            Column(column.x, column.z, column.isFullChunk, sections, keptTiles, column.heightMaps)
        } else {
            Column(column.x, column.z, column.isFullChunk, sections, keptTiles)
        }
        e.markForReEncode(true)
        state.chunks[key] = ChunkRenderState.DEEP_RENDERED
    }

    private fun onUnloadChunk(e: PacketSendEvent) {
        val uuid = e.user?.uuid ?: return
        val state = states[uuid] ?: return
        // With no recorded chunks there is nothing to forget, so parsing is skipped.
        if (state.chunks.isEmpty()) return
        val wrapper = try {
            WrapperPlayServerUnloadChunk(e)
        } catch (ex: Exception) {
            return
        }
        // Once the entry is removed, block changes for this chunk are no longer filtered until its
        // next chunk packet is recorded.
        state.chunks.remove(key(wrapper.chunkX, wrapper.chunkZ))
    }

    /** Block updates at or below the fake top of a faked chunk would overwrite the fill: drop them. */
    private fun onBlockChange(e: PacketSendEvent, s: DeepRenderSettings) {
        val uuid = e.user?.uuid ?: return
        val state = states[uuid] ?: return
        if (!state.active || state.chunks.isEmpty()) return
        val wrapper = try {
            WrapperPlayServerBlockChange(e)
        } catch (ex: Exception) {
            return
        }
        val pos = wrapper.blockPosition
        // The arithmetic shift floors to the chunk coordinate for negative positions too. For
        // example, x = -1 gives chunk -1 and x = -17 gives chunk -2.
        if (pos.y <= s.fakeTopY &&
            state.chunks[key(pos.x shr 4, pos.z shr 4)] == ChunkRenderState.DEEP_RENDERED
        ) e.isCancelled = true
    }

    private fun onMultiBlockChange(e: PacketSendEvent, s: DeepRenderSettings) {
        val uuid = e.user?.uuid ?: return
        val state = states[uuid] ?: return
        if (!state.active || state.chunks.isEmpty()) return
        val wrapper = try {
            WrapperPlayServerMultiBlockChange(e)
        } catch (ex: Exception) {
            return
        }
        // chunkPosition is in section units, so y times 16 is the world Y of the section's lowest
        // block; section y -4 gives -64.
        val section = wrapper.chunkPosition
        val minY = section.y * 16
        if (minY > s.fakeTopY) return
        if (state.chunks[key(section.x, section.z)] != ChunkRenderState.DEEP_RENDERED) return
        // A section wholly inside the faked range is dropped; otherwise only the
        // entries at or below the fake top are removed.
        if (minY + 15 <= s.fakeTopY) {
            e.isCancelled = true
            return
        }
        // Each entry's y is treated as an offset within the section. With fakeTopY 0 and section y
        // 0, entries at y 0 are removed and those at y 1 and above are kept.
        val kept = wrapper.blocks.filter { minY + it.y > s.fakeTopY }
        // If nothing was removed, the packet is left as it is and is not re-encoded.
        if (kept.size == wrapper.blocks.size) return
        if (kept.isEmpty()) {
            e.isCancelled = true
            return
        }
        wrapper.blocks = kept.toTypedArray()
        e.markForReEncode(true)
    }

    // --------------------------------------------------------------------
    // Chunk surgery
    // --------------------------------------------------------------------

    /** A section entirely at or below the fake top: uniform fill, summarized as one id. */
    private fun fullFake(original: BaseChunk, fillId: Int): BaseChunk {
        // Biome data is kept when the original section exposes it; otherwise a fresh biome palette
        // is used.
        val biomes = (original as? Chunk_v1_18)?.biomeData ?: DataPalette.createForBiome()
        // A singleton palette stores the whole section as the one fill id. The count of 4096 is
        // all 16×16×16 blocks, which holds because validateFill rejects AIR as the fill.
        val blocks = DataPalette(SingletonPalette(fillId), null, PaletteType.CHUNK)
        return Chunk_v1_18(4096, blocks, biomes)
    }

    /**
     * The one section the fake top passes through: fill up to [topLocal],
     * the original blocks above it.
     */
    private fun partialFake(original: BaseChunk, fillId: Int, topLocal: Int): BaseChunk {
        val biomes = (original as? Chunk_v1_18)?.biomeData ?: DataPalette.createForBiome()
        // topLocal is 0 to 14 here, because a section whose top is at or below the fake top takes
        // the fullFake path.
        val data = DataPalette.createForChunk()
        for (y in 0..15) {
            if (y <= topLocal) {
                for (x in 0..15) for (z in 0..15) data.set(x, y, z, fillId)
            } else {
                // Layers above the fake top are copied block by block from the original section.
                for (x in 0..15) for (z in 0..15) data.set(x, y, z, original.getBlockId(x, y, z))
            }
        }
        return Chunk_v1_18(4096, data, biomes)
    }

    // --------------------------------------------------------------------
    // Profiling
    // --------------------------------------------------------------------

    private fun analyse(sections: Array<BaseChunk?>, minY: Int, s: DeepRenderSettings): Boolean {
        // A column counts as open when the block just above the fake top and the block at the fake
        // top are both see-through. A missing section is read as AIR_ID. The scan returns true as
        // soon as breachMinColumns columns are open, and returns false if that count is never
        // reached across all 256 columns.
        val airAbove = sectionOf(sections, minY, s.fakeTopY + 1)
        val surface = sectionOf(sections, minY, s.fakeTopY)
        val ay = localY(minY, s.fakeTopY + 1)
        val sy = localY(minY, s.fakeTopY)
        var open = 0
        for (x in 0..15) for (z in 0..15) {
            if (!seeThrough(airAbove?.getBlockId(x, ay, z) ?: AIR_ID)) continue
            if (!seeThrough(surface?.getBlockId(x, sy, z) ?: AIR_ID)) continue
            open++
            if (open >= s.breachMinColumns) return true
        }
        return false
    }

    private fun sectionOf(sections: Array<BaseChunk?>, minY: Int, worldY: Int): BaseChunk? {
        // With minY -64 and worldY 0, the index is 64 shr 4 = 4. A world Y below minY gives a
        // negative index, and any index outside the array yields null.
        val index = (worldY - minY) shr 4
        return if (index in sections.indices) sections[index] else null
    }

    /**
     * The masked offset within the section: with minY -64, worldY 0 gives 64 and 15 = 0, and
     * worldY 1 gives 1.
     */
    private fun localY(minY: Int, worldY: Int): Int = (worldY - minY) and 0xF

    /** Whether a block state counts as open (air or non-blocking), cached per state id. */
    private fun seeThrough(stateId: Int): Boolean {
        // Ids outside the cache table are treated as open without being looked up.
        if (stateId < 0 || stateId >= transparency.size) return true
        return when (transparency[stateId].toInt()) {
            1 -> false
            2 -> true
            else -> {
                // An id packetevents cannot decode counts as see-through.
                val type = runCatching {
                    WrappedBlockState.getByGlobalId(stateId, false).type
                }.getOrNull()
                // An id counts as open when its type is unknown, air, or non-blocking. The answer
                // is stored as 2 (open) or 1 (closed), so each id is decoded at most once unless
                // two threads race on the same id.
                val result = type == null || type.isAir || !type.isBlocking
                transparency[stateId] = if (result) 2 else 1
                result
            }
        }
    }

    /**
     * Chebyshev distance in chunks: with the player at chunk (0,0) and radius 2, column (2,-2) is
     * inside and (3,0) is outside.
     */
    private fun withinRestoreRadius(state: PlayerRenderState, x: Int, z: Int, s: DeepRenderSettings): Boolean {
        val dx = kotlin.math.abs(x - state.chunkX)
        val dz = kotlin.math.abs(z - state.chunkZ)
        return max(dx, dz) <= s.restoreRadius
    }

    private fun warnOnce(message: String) {
        if (warned) return
        warned = true
        plugin.logger.warning(message)
    }

    /** Bounded LRU of breached verdicts, one per column. */
    private class ProfileCache(private val capacity: Int) {
        /**
         * The third argument makes the map access-ordered, so get also moves an entry to the
         * newest position. That is why every method is synchronized. After each insert, the least
         * recently used entry is evicted once size exceeds capacity.
         */
        private val map = object : LinkedHashMap<Long, Boolean>(512, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Boolean>): Boolean =
                size > capacity
        }
        @Synchronized fun get(key: Long): Boolean? = map[key]
        @Synchronized fun put(key: Long, breached: Boolean) { map[key] = breached }
        /** Removes the entry so the column is analysed again on its next packet. */
        @Synchronized fun invalidate(key: Long): Boolean = map.remove(key) != null
    }

    companion object {
        /**
         * Used in analyse for a section the packet does not contain.
         */
        private const val AIR_ID = 0

        /**
         * x fills the high 32 bits and z the low 32. z is masked so a negative value does not
         * sign-extend over x; for example, x 1 and z -1 give 0x00000001FFFFFFFF. keyX recovers x
         * with an arithmetic shift, and keyZ recovers z by truncating to the low 32 bits.
         */
        fun key(x: Int, z: Int): Long = (x.toLong() shl 32) or (z.toLong() and 0xFFFFFFFFL)
        fun keyX(key: Long): Int = (key shr 32).toInt()
        fun keyZ(key: Long): Int = key.toInt()
    }
}
