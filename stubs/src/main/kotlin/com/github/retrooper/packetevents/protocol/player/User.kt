// Stand-in for PacketEvents' User (stubs/ only, never in the plug-in's jar), with the player's client: what it
// holds of the world, from the packets that got through.
package com.github.retrooper.packetevents.protocol.player

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.world.chunk.Column
import com.github.retrooper.packetevents.wrapper.play.server.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk
import java.util.UUID

class User(val uuid: UUID) {
    val client = Client()

    /** Runs the send event through every listener; unless cancelled, the client receives the packet. */
    fun sendPacket(wrapper: PacketWrapper) {
        val event = PacketSendEvent(this, wrapper)
        PacketEvents.getAPI().eventManager.callSend(event)
        if (!event.isCancelled) client.receive(event.encoded())
    }
}

class Client {
    /** The chunk columns received, by chunk x and z. */
    val columns = HashMap<Pair<Int, Int>, Column>()
    private val changes = HashMap<Triple<Int, Int, Int>, Int>()

    internal fun receive(packet: PacketWrapper) {
        when (packet) {
            is WrapperPlayServerChunkData -> {
                drop(packet.column.x, packet.column.z)
                columns[Pair(packet.column.x, packet.column.z)] = packet.column
            }
            is WrapperPlayServerUnloadChunk -> drop(packet.chunkX, packet.chunkZ)
            is WrapperPlayServerBlockChange -> change(packet.blockPosition.x, packet.blockPosition.y, packet.blockPosition.z, packet.blockId)
            is WrapperPlayServerMultiBlockChange -> for (block in packet.blocks) {
                val section = packet.chunkPosition
                change(section.x * 16 + block.x, section.y * 16 + block.y, section.z * 16 + block.z, block.blockId)
            }
        }
    }

    private fun drop(x: Int, z: Int) {
        columns.remove(Pair(x, z))
        changes.keys.removeIf { it.first shr 4 == x && it.third shr 4 == z }
    }

    private fun change(x: Int, y: Int, z: Int, id: Int) {
        if (Pair(x shr 4, z shr 4) in columns) changes[Triple(x, y, z)] = id
    }

    /** The block id the player sees at x, y, z, or null without that chunk. */
    fun blockAt(x: Int, y: Int, z: Int): Int? {
        val column = columns[Pair(x shr 4, z shr 4)] ?: return null
        return changes[Triple(x, y, z)] ?: column.chunks.getOrNull((y - MIN_Y) shr 4)?.getBlockId(x and 15, y and 15, z and 15) ?: 0
    }

    internal fun clear() {
        columns.clear()
        changes.clear()
    }

    private companion object {
        /** The stand-in worlds' bottom. */
        const val MIN_Y = -64
    }
}
