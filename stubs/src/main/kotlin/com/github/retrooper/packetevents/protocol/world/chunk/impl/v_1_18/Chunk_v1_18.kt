// Stand-in for PacketEvents' 1.18 chunk section (stubs/ only, never in the plug-in's jar).
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18

import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette

class Chunk_v1_18(blockCount: Int, private val chunkData: DataPalette, val biomeData: DataPalette) : BaseChunk {
    override fun getBlockId(x: Int, y: Int, z: Int) = chunkData.get(x, y, z)
}
