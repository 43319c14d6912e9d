// Stand-in for Paper's block events (stubs/ only, never in the plug-in's jar).
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.event.Event

class BlockBreakEvent(val block: Block) : Event()

class BlockPlaceEvent(val block: Block) : Event()

class BlockExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}
