// Stand-in for PacketEvents' server packet wrappers (stubs/ only, never in the plug-in's jar). A packet is the
// wrapper that was sent; a wrapper made from an event reads a copy of that event's packet.
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.world.chunk.Column
import com.github.retrooper.packetevents.util.Vector3i

abstract class PacketWrapper(val packetType: PacketType.Play.Server)

class WrapperPlayServerChunkData(var column: Column) : PacketWrapper(PacketType.Play.Server.CHUNK_DATA) {
    /**
     * Only the section array is copied; sections stay shared, whereas PacketEvents decodes fresh
     * ones.
     */
    constructor(event: PacketSendEvent) : this((event.packet as WrapperPlayServerChunkData).column.let {
        Column(it.x, it.z, it.isFullChunk, it.chunks.copyOf(), it.tileEntities, it.heightMaps)
    }) {
        event.lastUsedWrapper = this
    }
}

class WrapperPlayServerUnloadChunk(val chunkX: Int, val chunkZ: Int) : PacketWrapper(PacketType.Play.Server.UNLOAD_CHUNK) {
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerUnloadChunk) {
        event.lastUsedWrapper = this
    }

    private constructor(packet: WrapperPlayServerUnloadChunk) : this(packet.chunkX, packet.chunkZ)
}

class WrapperPlayServerBlockChange(val blockPosition: Vector3i, val blockId: Int) : PacketWrapper(PacketType.Play.Server.BLOCK_CHANGE) {
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerBlockChange) {
        event.lastUsedWrapper = this
    }

    private constructor(packet: WrapperPlayServerBlockChange) : this(packet.blockPosition, packet.blockId)
}

class WrapperPlayServerMultiBlockChange(val chunkPosition: Vector3i, val trustEdges: Boolean, var blocks: Array<EncodedBlock>) :
    PacketWrapper(PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerMultiBlockChange) {
        event.lastUsedWrapper = this
    }

    private constructor(packet: WrapperPlayServerMultiBlockChange) : this(packet.chunkPosition, packet.trustEdges, packet.blocks.copyOf())

    /** A block at x, y, z inside the section. */
    class EncodedBlock(val blockId: Int, val x: Int, val y: Int, val z: Int)
}
