// Stand-in for PacketEvents (stubs/ only, never in the plug-in's jar): a small working replacement whose API holds
// the packet listeners and each player's User.
package com.github.retrooper.packetevents

import com.github.retrooper.packetevents.event.PacketListenerAbstract
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.player.User
import java.util.UUID
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

object PacketEvents {
    private var api = PacketEventsAPI()

    fun getAPI() = api

    /** Installs a fresh replacement on the stand-in server, as the plugin `packetevents`. */
    fun install(server: Server) {
        api = PacketEventsAPI()
        server.pluginManager.install(api)
    }
}

class PacketEventsAPI : Plugin {
    override val name = "packetevents"
    val eventManager = EventManager()
    val playerManager = PlayerManager()
}

class EventManager {
    private val listeners = ArrayList<PacketListenerAbstract>()

    fun registerListener(listener: PacketListenerAbstract) {
        listeners.add(listener)
        listeners.sortBy { it.priority }
    }

    fun unregisterListener(listener: PacketListenerAbstract) {
        listeners.remove(listener)
    }

    internal fun callSend(event: PacketSendEvent) {
        for (listener in listeners.toList()) listener.onPacketSend(event)
    }
}

class PlayerManager {
    private val users = HashMap<UUID, User>()

    fun getUser(player: Player) = users.getOrPut(player.uniqueId) { User(player.uniqueId) }
}
