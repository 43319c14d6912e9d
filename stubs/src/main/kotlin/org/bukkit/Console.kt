// The stand-in server's console (stubs/ only, never in the plug-in's jar): `mvn -q compile exec:java` starts a
// server in target/server with the PacketEvents replacement, loads and enables the plug-in, then runs the lines
// of standard input until `stop` or the end. README.md lists the lines.
package org.bukkit

import com.github.retrooper.packetevents.PacketEvents
import java.io.File
import org.bukkit.block.Block
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.player.PlayerRespawnEvent

/**
 * A failing line prints its error and the loop goes on. execute splits a line on whitespace, lets
 * word 0 pick the action, and sends unknown words to the plug-ins' commands as the console.
 */
fun main() {
    val server = Server(File("target/server"))
    PacketEvents.install(server)
    server.load()
    while (true) {
        val line = readlnOrNull()?.trim() ?: break
        if (line == "stop") break
        if (line.isNotEmpty()) runCatching { server.execute(line) }.onFailure { println("Error: ${it.message}") }
    }
    server.stop()
}

/** Runs one console line. */
fun Server.execute(line: String) {
    val a = line.split(Regex("\\s+"))
    val player by lazy { players[a[1]] ?: error("${a[1]} is not online") }
    fun int(i: Int) = a[i].toInt()
    fun world(i: Int) = a.getOrNull(i)?.let(::getWorld)
    fun block(type: String) = Material.matchMaterial(type)?.takeIf { it.isBlock } ?: error("unknown block $type")
    fun at(world: World) = Location(world, a[2].toDouble(), a[3].toDouble(), a[4].toDouble())
    // Time passes only on a tick line, unlike a Paper server, which ticks by itself twenty times a
    // second.
    when (a[0]) {
        "join" -> join(a[1], a.drop(2))
        "quit" -> quit(a[1])
        "move" -> player.moveTo(at(player.world))
        "tp" -> player.teleport(at(world(5) ?: player.world))
        "respawn" -> {
            pluginManager.callEvent(PlayerRespawnEvent(player))
            player.moveTo(spawn)
        }
        "set" -> (world(5) ?: getWorld("world")).getBlockAt(int(1), int(2), int(3)).type = block(a[4])
        "break" -> player.world.getBlockAt(int(2), int(3), int(4)).let {
            if (!pluginManager.callEvent(BlockBreakEvent(it)).isCancelled) it.type = Material.AIR
        }
        "place" -> player.world.getBlockAt(int(2), int(3), int(4)).let {
            if (!pluginManager.callEvent(BlockPlaceEvent(it)).isCancelled) it.type = block(a[5])
        }
        "explode" -> {
            val world = getWorld("world")
            val blocks = ArrayList<Block>()
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) blocks.add(world.getBlockAt(int(1) + dx, int(2) + dy, int(3) + dz))
            if (!pluginManager.callEvent(EntityExplodeEvent(blocks)).isCancelled) for (block in blocks) block.type = Material.AIR
        }
        "tick" -> repeat(a.getOrNull(1)?.toInt() ?: 1) { tick() }
        "see" -> println(PacketEvents.getAPI().playerManager.getUser(player).client.blockAt(int(2), int(3), int(4))
            ?.let { Material.entries[it].name.lowercase() } ?: "nothing")
        "as" -> dispatch(player, line.split(Regex("\\s+"), 3).getOrElse(2) { "" })
        else -> dispatch(console, line)
    }
}
