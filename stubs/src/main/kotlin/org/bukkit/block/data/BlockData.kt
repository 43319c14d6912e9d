// Stand-in for Paper's block data (stubs/ only, never in the plug-in's jar): the block's material.
package org.bukkit.block.data

import org.bukkit.Material

data class BlockData(val material: Material)
