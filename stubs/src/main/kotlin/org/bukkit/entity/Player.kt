// Stand-in for a Paper player (stubs/ only, never in the plug-in's jar). Whenever its chunk, world or
// sendViewDistance changes, the chunks that left its view are unloaded and those that entered it are sent, all
// through the PacketEvents replacement.
package org.bukkit.entity

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.util.Vector3i
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk
import java.util.UUID
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.BlockState
import org.bukkit.command.CommandSender
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerTeleportEvent

class Player internal constructor(private val server: Server, val name: String, private val permissions: Set<String>) : CommandSender {
    /** As on an offline-mode server: the same name always has the same id. */
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    var isOnline = true
        internal set
    var location = server.spawn
        private set
    val world: World get() = location.world

    /** Chunks this player's client holds. */
    internal val sent = HashSet<Pair<Int, Int>>()

    var sendViewDistance = 4
        set(value) {
            field = value
            updateView()
        }

    private val user get() = PacketEvents.getAPI().playerManager.getUser(this)

    override fun hasPermission(permission: String) = permission in permissions

    override fun sendMessage(message: String) = println("[to $name] ${message.replace(Regex("§."), "")}")

    fun sendBlockChanges(blocks: Collection<BlockState>) {
        for (block in blocks) user.sendPacket(WrapperPlayServerBlockChange(Vector3i(block.x, block.y, block.z), block.type.ordinal))
    }

    /** Fires PlayerTeleportEvent; unless it is cancelled, the player goes there. */
    fun teleport(to: Location): Boolean {
        if (server.pluginManager.callEvent(PlayerTeleportEvent(this)).isCancelled) return false
        moveTo(to)
        return true
    }

    /** Puts the player there; a world change fires PlayerChangedWorldEvent and the client starts empty. */
    internal fun moveTo(to: Location) {
        val from = world
        location = to
        if (to.world != from) {
            sent.clear()
            user.client.clear()
            server.pluginManager.callEvent(PlayerChangedWorldEvent(this))
        }
        updateView()
    }

    internal fun updateView() {
        if (!isOnline) return
        val r = sendViewDistance
        val view = HashSet<Pair<Int, Int>>()
        for (dx in -r..r) for (dz in -r..r) view.add(Pair((location.blockX shr 4) + dx, (location.blockZ shr 4) + dz))
        for (chunk in sent - view) {
            sent.remove(chunk)
            user.sendPacket(WrapperPlayServerUnloadChunk(chunk.first, chunk.second))
        }
        for (chunk in view - sent) {
            sent.add(chunk)
            user.sendPacket(WrapperPlayServerChunkData(world.column(chunk.first, chunk.second)))
        }
    }
}
