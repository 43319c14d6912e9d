// Stand-in for Paper's event API (stubs/ only, never in the plug-in's jar).
package org.bukkit.event

abstract class Event {
    var isCancelled = false
}

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)
