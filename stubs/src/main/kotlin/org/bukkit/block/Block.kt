// Stand-in for Paper's blocks and block states (stubs/ only, never in the plug-in's jar).
package org.bukkit.block

import org.bukkit.Material
import org.bukkit.World

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material
        get() = world.getType(x, y, z)
        set(value) = world.setType(x, y, z, value)
}

class BlockState(val x: Int, val y: Int, val z: Int, val type: Material)
