// Stand-in for PacketEvents' block states (stubs/ only, never in the plug-in's jar): a global id is a block's
// position in the stand-in server's Material list.
package com.github.retrooper.packetevents.protocol.world.states

import org.bukkit.Material

class StateType(val isAir: Boolean, val isBlocking: Boolean)

class WrappedBlockState private constructor(val globalId: Int) {
    /**
     * Every non-air block blocks here, unlike PacketEvents.
     */
    val type get() = (Material.entries[globalId] == Material.AIR).let { air -> StateType(air, !air) }

    companion object {
        fun getByGlobalId(id: Int, cache: Boolean): WrappedBlockState {
            require(Material.entries.getOrNull(id)?.isBlock == true) { "no block state $id" }
            return WrappedBlockState(id)
        }
    }
}
