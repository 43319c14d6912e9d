package net.garnolor.antiesp

import com.github.retrooper.packetevents.PacketEvents
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.bukkit.Server
import org.bukkit.execute
import org.bukkit.plugin.Plugin

/**
 * The stand-in server with the plug-in loaded from plugin.yml, as the console starts it: its config.yml is the
 * default one with `enabled: true` and [edits] (none is written when [config] is false).
 */
class Run(
    vararg edits: Pair<String, Any>,
    config: Boolean = true,
    packetEvents: Boolean = true,
    astex: Boolean = false,
) : AutoCloseable {
    private val out = ByteArrayOutputStream()
    private val console = System.out
    /**
     * A fresh temp folder per run under target keeps runs from sharing a config or server folder.
     */
    val configFile = File(Files.createTempDirectory(Path.of("target"), "server").toFile(), "plugins/AstralAntiEsp/config.yml")
    val server: Server

    init {
        // Standard output is captured for log and lines; close puts the console back.
        System.setOut(PrintStream(out, true))
        if (config) {
            configFile.parentFile.mkdirs()
            configFile.writeText(DEFAULT_CONFIG)
            // enabled goes first so an edit such as enabled false can override it.
            edit("enabled" to true, *edits)
        }
        // Three levels up from config.yml: AstralAntiEsp, plugins, then the server folder.
        server = Server(configFile.parentFile.parentFile.parentFile)
        if (packetEvents) PacketEvents.install(server)
        if (astex) server.pluginManager.install(object : Plugin { override val name = "Astex" })
        server.load()
    }

    /** Sets deep-render keys in config.yml, adding those it lacks. */
    fun edit(vararg keys: Pair<String, Any>) {
        var text = configFile.readText()
        for ((key, value) in keys) {
            val line = Regex("(?m)^  $key: .*$")
            // Keys are matched and appended with a two-space indent, so new keys land in the
            // file's last section.
            text = if (line.containsMatchIn(text)) text.replace(line, "  $key: $value") else "$text  $key: $value\n"
        }
        configFile.writeText(text)
    }

    /** Runs console lines and returns what they printed. */
    fun lines(vararg lines: String): String {
        // Only output printed from here on is returned.
        val from = out.size()
        for (line in lines) server.execute(line)
        return out.toByteArray().copyOfRange(from, out.size()).decodeToString()
    }

    fun see(name: String, x: Int, y: Int, z: Int) = lines("see $name $x $y $z").trim()

    fun client(name: String) = PacketEvents.getAPI().playerManager.getUser(server.players.getValue(name)).client

    /** Everything printed and logged so far. */
    val log get() = out.toString()

    override fun close() {
        server.stop()
        System.setOut(console)
    }

    companion object {
        val DEFAULT_CONFIG = Run::class.java.getResource("/config.yml")!!.readText()
    }
}
