// Stand-in for Paper's commands (stubs/ only, never in the plug-in's jar).
package org.bukkit.command

interface CommandSender {
    fun hasPermission(permission: String): Boolean

    fun sendMessage(message: String)
}

class Command(val name: String)
