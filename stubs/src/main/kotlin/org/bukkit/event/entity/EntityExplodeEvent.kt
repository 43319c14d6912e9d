// Stand-in for Paper's entity explosion event (stubs/ only, never in the plug-in's jar).
package org.bukkit.event.entity

import org.bukkit.block.Block
import org.bukkit.event.Event

class EntityExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}
