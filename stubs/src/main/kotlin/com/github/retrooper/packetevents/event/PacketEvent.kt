// Stand-in for PacketEvents' send events and listeners (stubs/ only, never in the plug-in's jar).
package com.github.retrooper.packetevents.event

import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.wrapper.play.server.PacketWrapper

enum class PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

abstract class PacketListenerAbstract(val priority: PacketListenerPriority) {
    open fun onPacketSend(e: PacketSendEvent) {}
}

/**
 * Holds a wrapper, not the encoded bytes PacketEvents holds.
 */
class PacketSendEvent(val user: User, internal val packet: PacketWrapper) {
    val packetType get() = packet.packetType
    var isCancelled = false

    /** The last wrapper read off this event. */
    internal var lastUsedWrapper: PacketWrapper? = null
    private var reEncode = false

    fun markForReEncode(reEncode: Boolean) {
        this.reEncode = reEncode
    }

    /** What the client receives: re-encoded from the last wrapper read when that was asked for. */
    internal fun encoded() = if (reEncode) lastUsedWrapper ?: packet else packet
}
