// Stand-in for Paper's JavaPlugin (stubs/ only, never in the plug-in's jar): name, data folder, logger to
// standard output, server, config.yml and the plugin.yml commands.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    final override var name = ""
        private set
    lateinit var dataFolder: File
        private set
    lateinit var server: Server
        private set
    lateinit var logger: Logger
        private set
    internal var commands = emptyList<String>()
        private set
    private var loaded: FileConfiguration? = null

    val config: FileConfiguration
        get() = loaded ?: FileConfiguration.load(File(dataFolder, "config.yml")).also { loaded = it }

    internal fun init(name: String, dataFolder: File, server: Server, commands: List<String>) {
        this.name = name
        this.dataFolder = dataFolder
        this.server = server
        this.commands = commands
        logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) = println("[${record.level}] [$name] ${record.message}")

                override fun flush() {}

                override fun close() {}
            })
        }
    }

    /** Copies config.yml from the jar when the data folder has none. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.classLoader.getResourceAsStream("config.yml")!!.use { Files.copy(it, file.toPath()) }
    }

    /**
     * Loads only the data folder's file, here and in the config getter; Bukkit also sets the jar's
     * config.yml as defaults, so keys missing from the file have no fallback in this stub.
     */
    fun reloadConfig() {
        loaded = FileConfiguration.load(File(dataFolder, "config.yml"))
    }

    open fun onEnable() {}

    open fun onDisable() {}

    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>) = false
}
