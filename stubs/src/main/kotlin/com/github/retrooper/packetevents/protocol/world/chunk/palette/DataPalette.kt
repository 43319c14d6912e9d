// Stand-in for PacketEvents' palettes (stubs/ only, never in the plug-in's jar): a DataPalette stores the ids of
// a section's 4096 blocks (or its biomes), starting as the one id of its SingletonPalette.
package com.github.retrooper.packetevents.protocol.world.chunk.palette

enum class PaletteType(val storageSize: Int) { BIOME(64), CHUNK(4096) }

class SingletonPalette(val id: Int)

class DataPalette(private val palette: SingletonPalette, private var storage: IntArray?, private val type: PaletteType) {
    fun get(x: Int, y: Int, z: Int) = storage?.get(index(x, y, z)) ?: palette.id

    fun set(x: Int, y: Int, z: Int, id: Int) {
        val ids = storage ?: if (id == palette.id) return else IntArray(type.storageSize) { palette.id }.also { storage = it }
        ids[index(x, y, z)] = id
    }

    private fun index(x: Int, y: Int, z: Int) = (y shl 8) or (z shl 4) or x

    companion object {
        fun createForChunk() = DataPalette(SingletonPalette(0), null, PaletteType.CHUNK)

        fun createForBiome() = DataPalette(SingletonPalette(0), null, PaletteType.BIOME)
    }
}
