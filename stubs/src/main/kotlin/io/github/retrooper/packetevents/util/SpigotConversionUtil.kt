// Stand-in for PacketEvents' Spigot conversions (stubs/ only, never in the plug-in's jar).
package io.github.retrooper.packetevents.util

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState
import org.bukkit.block.data.BlockData

object SpigotConversionUtil {
    fun fromBukkitBlockData(data: BlockData) = WrappedBlockState.getByGlobalId(data.material.ordinal, false)
}
