// Stand-in for Paper's plugin manager (stubs/ only, never in the plug-in's jar): installed plugins by name, and
// the event bus.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin {
    val name: String
}

class PluginManager {
    val plugins = ArrayList<Plugin>()
    private val handlers = ArrayList<Pair<Listener, Method>>()

    fun getPlugin(name: String): Plugin? = plugins.firstOrNull { it.name == name }

    fun install(plugin: Plugin) {
        plugins.add(plugin)
    }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.methods) {
            if (method.isAnnotationPresent(EventHandler::class.java)) handlers.add(Pair(listener, method))
        }
        handlers.sortBy { it.second.getAnnotation(EventHandler::class.java).priority }
    }

    /** Runs each handler that takes this event, by priority; ignoreCancelled handlers skip a cancelled one. */
    fun <T : Event> callEvent(event: T): T {
        for ((listener, method) in handlers) {
            if (!method.parameterTypes[0].isInstance(event)) continue
            if (event.isCancelled && method.getAnnotation(EventHandler::class.java).ignoreCancelled) continue
            method.invoke(listener, event)
        }
        return event
    }
}
