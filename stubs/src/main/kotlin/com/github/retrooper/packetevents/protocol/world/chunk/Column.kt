// Stand-in for PacketEvents' chunk columns (stubs/ only, never in the plug-in's jar): the sections bottom up and
// the tile entities with their position.
package com.github.retrooper.packetevents.protocol.world.chunk

interface BaseChunk {
    fun getBlockId(x: Int, y: Int, z: Int): Int
}

class TileEntity(val x: Int, val y: Int, val z: Int)

class Column(
    val x: Int,
    val z: Int,
    val isFullChunk: Boolean,
    val chunks: Array<BaseChunk?>,
    val tileEntities: Array<TileEntity>,
    val heightMaps: Map<String, LongArray>?,
) {
    constructor(x: Int, z: Int, fullChunk: Boolean, chunks: Array<BaseChunk?>, tileEntities: Array<TileEntity>) :
        this(x, z, fullChunk, chunks, tileEntities, null)

    fun hasHeightMaps() = heightMaps != null
}
