// Stand-in for Paper's Bukkit entry point (stubs/ only, never in the plug-in's jar): hands on to the one
// running stand-in Server.
package org.bukkit

import java.util.UUID
import org.bukkit.entity.Player

object Bukkit {
    lateinit var server: Server

    fun getPluginManager() = server.pluginManager

    fun getScheduler() = server.scheduler

    /**
     * A snapshot, where Paper returns a live view.
     */
    fun getOnlinePlayers(): Collection<Player> = server.players.values.toList()

    fun getPlayer(uuid: UUID): Player? = server.players.values.firstOrNull { it.uniqueId == uuid }
}
