// Stand-in for PacketEvents' packet types (stubs/ only, never in the plug-in's jar).
package com.github.retrooper.packetevents.protocol.packettype

object PacketType {
    object Play {
        enum class Server { CHUNK_DATA, UNLOAD_CHUNK, BLOCK_CHANGE, MULTI_BLOCK_CHANGE }
    }
}
