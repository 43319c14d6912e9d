// Stand-in for Paper's worlds, chunks, locations and materials (stubs/ only, never in the plug-in's jar): flat
// worlds whose set blocks override the layers.
package org.bukkit

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk
import com.github.retrooper.packetevents.protocol.world.chunk.Column
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette
import java.util.UUID
import kotlin.math.floor
import org.bukkit.block.Block
import org.bukkit.block.BlockState
import org.bukkit.block.data.BlockData

/** The blocks the plug-in, the tests and the console use; a block's global state id is its position here. */
enum class Material(val isBlock: Boolean = true) {
    AIR, BEDROCK, DEEPSLATE, STONE, DIAMOND_ORE, CHEST, DIAMOND(isBlock = false);

    fun createBlockData() = BlockData(this)

    companion object {
        fun matchMaterial(name: String): Material? =
            entries.firstOrNull { it.name == name.removePrefix("minecraft:").uppercase() }
    }
}

class Location(val world: World, val x: Double, val y: Double, val z: Double) {
    val blockX get() = floor(x).toInt()
    val blockZ get() = floor(z).toInt()
}

class World internal constructor(private val server: Server, val name: String) {
    val uid: UUID = UUID.randomUUID()
    val minHeight = -64
    val maxHeight = 320

    /** Blocks that were set, by chunk, keyed by their world position. */
    private val set = HashMap<Pair<Int, Int>, HashMap<Triple<Int, Int, Int>, Material>>()

    /** Bedrock at the bottom, deepslate up to -1, stone up to 63, air above. */
    private fun layer(y: Int) = when {
        y == minHeight -> Material.BEDROCK
        y < 0 -> Material.DEEPSLATE
        y < 64 -> Material.STONE
        else -> Material.AIR
    }

    fun getType(x: Int, y: Int, z: Int) = set[Pair(x shr 4, z shr 4)]?.get(Triple(x, y, z)) ?: layer(y)

    /** Sets a block and sends the change to each player holding that chunk. */
    fun setType(x: Int, y: Int, z: Int, type: Material) {
        blocksIn(x shr 4, z shr 4)[Triple(x, y, z)] = type
        for (player in holders(x shr 4, z shr 4)) player.sendBlockChanges(listOf(BlockState(x, y, z, type)))
    }

    private fun blocksIn(x: Int, z: Int) = set.getOrPut(Pair(x, z)) { HashMap() }

    /** The players in this world whose client holds that chunk. */
    private fun holders(x: Int, z: Int) = server.players.values.filter { it.world == this && Pair(x, z) in it.sent }

    fun getBlockAt(x: Int, y: Int, z: Int) = Block(this, x, y, z)

    /** A chunk is loaded while it lies in some player's view. */
    fun isChunkLoaded(x: Int, z: Int) = holders(x, z).isNotEmpty()

    fun getChunkAt(x: Int, z: Int) = Chunk(x, z, blocksIn(x, z), ::layer)

    /** The chunk data packet's column, built from the world. */
    internal fun column(x: Int, z: Int): Column {
        val chunk = getChunkAt(x, z)
        val snapshot = chunk.getChunkSnapshot(false, false, false)
        val sections = Array<BaseChunk?>((maxHeight - minHeight) / 16) { i ->
            val blocks = DataPalette.createForChunk()
            for (y in 0..15) for (lz in 0..15) for (lx in 0..15) {
                blocks.set(lx, y, lz, snapshot.getBlockData(lx, minHeight + i * 16 + y, lz).material.ordinal)
            }
            Chunk_v1_18(4096, blocks, DataPalette.createForBiome())
        }
        return Column(x, z, true, sections, chunk.tileEntities.map { TileEntity(it.x, it.y, it.z) }.toTypedArray())
    }
}

class Chunk internal constructor(
    private val x: Int,
    private val z: Int,
    private val blocks: Map<Triple<Int, Int, Int>, Material>,
    private val layer: (Int) -> Material,
) {
    /** A copy of the chunk's blocks. */
    fun getChunkSnapshot(includeMaxBlockY: Boolean, includeBiome: Boolean, includeBiomeTempRain: Boolean): ChunkSnapshot {
        val copy = HashMap(blocks)
        return ChunkSnapshot { lx, y, lz -> copy[Triple(x * 16 + lx, y, z * 16 + lz)] ?: layer(y) }
    }

    /** The block states of its chests. */
    val tileEntities: Array<BlockState>
        get() = blocks.filterValues { it == Material.CHEST }.map { (at, type) -> BlockState(at.first, at.second, at.third, type) }.toTypedArray()
}

class ChunkSnapshot internal constructor(private val type: (Int, Int, Int) -> Material) {
    /** The block at x, z inside the chunk and world y. */
    fun getBlockData(x: Int, y: Int, z: Int) = type(x, y, z).createBlockData()
}
