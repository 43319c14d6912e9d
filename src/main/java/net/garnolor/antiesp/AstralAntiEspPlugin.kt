package net.garnolor.antiesp

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin

/**
 * Astral Anti-ESP. Everything at or below the configured cutoff is sent as
 * deepslate; chunks the player can see into are restored to real blocks by
 * [DeepRenderController].
 *
 * Stays off when Astex is installed, since Astex carries the same engine.
 *
 * /antiesp reload | on | off
 */
class AstralAntiEspPlugin : JavaPlugin() {

	lateinit var deepRender: DeepRenderController
		private set

	override fun onEnable() {
		saveDefaultConfig()
		if (Bukkit.getPluginManager().getPlugin("Astex") != null) {
			logger.severe(
				"Astex is installed, and it contains this same DeepRender engine. " +
					"Running both would have two plugins rewriting the same chunk packets. " +
					"Astral Anti-ESP is staying off - use the one built into Astex, or remove Astex from this server."
			)
			return
		}
		val service = DeepRenderService(this)
		val restorer = DeepRenderRestorer(this, service)
		deepRender = DeepRenderController(this, service, restorer)
		server.pluginManager.registerEvents(deepRender, this)
		deepRender.start()
	}

	override fun onDisable() {
		if (this::deepRender.isInitialized) {
			deepRender.stop()
		}
	}

	override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
		if (!sender.hasPermission("astralantiesp.admin")) {
			sender.sendMessage("§cYou do not have permission to do that.")
			return true
		}
		if (!this::deepRender.isInitialized) {
			sender.sendMessage("§cAstral Anti-ESP is not running - see the startup log.")
			return true
		}
		when (args.firstOrNull()?.lowercase()) {
			"reload" -> {
				reloadConfig()
				deepRender.start()
				sender.sendMessage("§aAstral Anti-ESP reloaded.")
			}
			"on" -> {
				deepRender.start()
				sender.sendMessage("§aStarted.")
			}
			"off" -> {
				deepRender.stop()
				sender.sendMessage("§eStopped. New chunks are sent real; chunks already faked stay that way until they reload.")
			}
			else -> sender.sendMessage("§7/antiesp reload §8| §7on §8| §7off")
		}
		return true
	}
}
