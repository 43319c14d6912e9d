package net.garnolor.antiesp

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.util.Vector3i
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange.EncodedBlock
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules and error paths that the jobs rest on. */
class RulesTest {
    @Test
    fun `an air fill block or a missing PacketEvents keeps it off`() {
        // With the fill block resolved to AIR, the plug-in is expected to stay off, so the ore is
        // sent real.
        Run("fill-block" to "minecraft:air").use {
            assertTrue("resolved to AIR" in it.log)
            it.lines("set 3 -20 3 diamond_ore", "join alice")
            assertEquals("diamond_ore", it.see("alice", 3, -20, 3))
        }
        // Without PacketEvents.install, no plugin named packetevents is in the plugin manager when
        // the plug-in loads.
        Run(packetEvents = false).use { assertTrue("PacketEvents is not installed" in it.log) }
    }

    @Test
    fun `a multi-block change into a faked chunk keeps only its entries above the cutoff`() = Run().use {
        it.lines("join alice")
        val ore = Material.DIAMOND_ORE.ordinal
        // Section 0, -1, 0 spans y -16 to -1, so local y 11 and 12 are world y -5 and -4.
        PacketEvents.getAPI().playerManager.getUser(it.server.players.getValue("alice"))
            .sendPacket(WrapperPlayServerMultiBlockChange(Vector3i(0, -1, 0), false, arrayOf(EncodedBlock(ore, 1, 11, 1), EncodedBlock(ore, 1, 12, 1))))
        assertEquals("deepslate", it.see("alice", 1, -5, 1))
        assertEquals("diamond_ore", it.see("alice", 1, -4, 1))
    }

    @Test
    fun `the below zone is entered under enter-below-y and left only above exit-above-y`() = Run("check-interval-ticks" to 1).use {
        it.lines("set 3 -20 3 diamond_ore", "set 115 -20 3 diamond_ore", "set 163 -20 3 diamond_ore", "join alice")
        it.lines("move alice 3 5 3", "tick 10")
        assertEquals("deepslate", it.see("alice", 3, -20, 3))
        // A dip to y -1 enters the zone and y 5 does not leave it, so restores go on around x 51
        // and reach chunk 7 (x 115).
        it.lines("move alice 3 -1 3", "tick 2", "move alice 3 5 3", "tick 2", "move alice 51 5 3", "tick 100")
        assertEquals("diamond_ore", it.see("alice", 115, -20, 3))
        // At y 9 she leaves the zone, so around x 99 chunk 10 (x 163) stays faked. By default,
        // then, enter-below-y is above -1 and at most 5, and exit-above-y is at least 5 and below
        // 9.
        it.lines("move alice 51 9 3", "tick 2", "move alice 99 9 3", "tick 10")
        assertEquals("deepslate", it.see("alice", 163, -20, 3))
    }

    @Test
    fun `restores keep to the global and per-player budgets, nearest first`() =
        Run("check-interval-ticks" to 1, "restores-per-tick" to 3, "below-zero-radius" to 1).use {
            // Nine chunks, cx 1 to 3 by cz -1 to 1, each get an ore, centred on chunk 2, 0, where
            // both players stand.
            val chunks = (1..3).flatMap { cx -> (-1..1).map { cz -> Pair(cx, cz) } }
            for ((cx, cz) in chunks) it.lines("set ${cx * 16 + 3} -20 ${cz * 16 + 3} diamond_ore")
            it.lines("join alice", "join bob", "move alice 35 -10 3", "move bob 35 -10 3")
            fun restored(name: String) = chunks.filter { (cx, cz) -> it.see(name, cx * 16 + 3, -20, cz * 16 + 3) == "diamond_ore" }
            var ticks = 0
            // Ticks until either client holds a restored chunk, at most ten times.
            while (restored("alice").isEmpty() && restored("bob").isEmpty() && ticks++ < 10) it.lines("tick")
            val (alice, bob) = restored("alice") to restored("bob")
            // The first restoring tick hands out three chunks in all, split one and two between
            // the players, and each player gets their own chunk 2, 0 first.
            assertEquals(setOf(1, 2), setOf(alice.size, bob.size))
            assertTrue(Pair(2, 0) in alice && Pair(2, 0) in bob)
            it.lines("tick")
            assertEquals(6, restored("alice").size + restored("bob").size)
        }

    @Test
    fun `bypass players and worlds outside deep-render worlds get real chunks`() = Run("worlds" to "[world]").use {
        // The words after the name in join are permissions, so bob holds astralantiesp.bypass. The
        // second ore is in world other, which the worlds list leaves out.
        it.lines("set 3 -20 3 diamond_ore", "set 3 -20 3 diamond_ore other", "join alice", "join bob astralantiesp.bypass", "join carol")
        it.lines("tp alice 0 64 0 other")
        assertEquals("diamond_ore", it.see("alice", 3, -20, 3))
        assertEquals("diamond_ore", it.see("bob", 3, -20, 3))
        assertEquals("deepslate", it.see("carol", 3, -20, 3))
    }
}
