// Stand-in for a Paper server (stubs/ only, never in the plug-in's jar): worlds, online players, plugins,
// a tick scheduler and a server folder, enough for the plug-in to run.
package org.bukkit

import java.io.File
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

class Server(private val folder: File) {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val players = LinkedHashMap<String, Player>()
    private val worlds = HashMap<String, World>()

    /** The console has every permission. */
    val console = object : CommandSender {
        override fun hasPermission(permission: String) = true

        override fun sendMessage(message: String) = println(message.replace(Regex("§."), ""))
    }

    init {
        // Each new Server replaces the one Bukkit hands out; Paper's Bukkit refuses a second
        // server.
        Bukkit.server = this
    }

    /** The world of that name, made flat on first use; `world` is the default one. */
    fun getWorld(name: String): World = worlds.getOrPut(name) { World(this, name) }

    val spawn get() = Location(getWorld("world"), 0.0, 64.0, 0.0)

    /** Runs what the scheduler has due. */
    fun tick() = scheduler.tick()

    /** Loads the plug-in that the plugin.yml on the class path names, and enables it. */
    fun load(): JavaPlugin {
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        val name = description["name"] as String
        plugin.init(name, File(folder, "plugins/$name"), this, (description["commands"] as Map<*, *>).keys.map { it.toString() })
        pluginManager.install(plugin)
        plugin.onEnable()
        return plugin
    }

    /** Hands a typed command line to the plugin whose plugin.yml lists that command. */
    fun dispatch(sender: CommandSender, line: String) {
        val args = line.trim().removePrefix("/").split(Regex("\\s+"))
        val plugin = pluginManager.plugins.filterIsInstance<JavaPlugin>().firstOrNull { args[0] in it.commands }
        if (plugin == null) sender.sendMessage("Unknown command: ${args[0]}")
        else plugin.onCommand(sender, Command(args[0]), args[0], args.drop(1).toTypedArray())
    }

    /** A player joins at the spawn; the chunks in view are sent after the join event. */
    fun join(name: String, permissions: Collection<String>): Player {
        val player = Player(this, name, permissions.toSet())
        players[name] = player
        pluginManager.callEvent(PlayerJoinEvent(player))
        player.updateView()
        return player
    }

    fun quit(name: String) {
        val player = players[name] ?: return
        pluginManager.callEvent(PlayerQuitEvent(player))
        players.remove(name)
        player.isOnline = false
    }

    /** Disables the plugins. */
    fun stop() {
        for (plugin in pluginManager.plugins.filterIsInstance<JavaPlugin>()) plugin.onDisable()
    }
}
