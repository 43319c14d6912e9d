// Stand-in for Paper's player events (stubs/ only, never in the plug-in's jar).
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerChangedWorldEvent(player: Player) : PlayerEvent(player)

class PlayerRespawnEvent(player: Player) : PlayerEvent(player)

class PlayerTeleportEvent(player: Player) : PlayerEvent(player)
