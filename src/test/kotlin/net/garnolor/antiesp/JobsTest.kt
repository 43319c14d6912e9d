package net.garnolor.antiesp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test for each job of the plug-in, run through the stand-in server's console. */
class JobsTest {
    @Test
    fun `1 start writes the default config, stays off with Astex, and stopping leaves chunks real`() {
        // With no config.yml written, the file must equal the bundled config.yml resource exactly,
        // so the plug-in writes its default unchanged.
        Run(config = false).use { assertEquals(Run.DEFAULT_CONFIG, it.configFile.readText()) }
        // A plugin named Astex is installed before load, and the plug-in is expected to log that
        // it stays off and to answer that it is not running.
        Run(astex = true).use {
            assertTrue("Astral Anti-ESP is staying off" in it.log)
            assertTrue("not running" in it.lines("antiesp on"))
        }
        Run().use {
            it.lines("set 3 -20 3 diamond_ore", "join alice")
            assertEquals("deepslate", it.see("alice", 3, -20, 3))
            // server.stop only calls onDisable, so if bob, joining afterwards, sees the real ore,
            // nothing of the plug-in still rewrites chunk packets.
            it.server.stop()
            it.lines("join bob")
            assertEquals("diamond_ore", it.see("bob", 3, -20, 3))
        }
    }

    @Test
    fun `2 antiesp needs the admin permission, and off, on and reload change what new chunks carry`() = Run().use {
        it.lines("set 3 -20 3 diamond_ore", "join alice")
        // alice joined with no permission words, while the console has every permission, so only
        // the as line is refused.
        assertTrue("You do not have permission" in it.lines("as alice antiesp off"))
        it.lines("antiesp off", "join bob")
        assertEquals("diamond_ore", it.see("bob", 3, -20, 3))
        it.lines("antiesp on", "join carol")
        assertEquals("deepslate", it.see("carol", 3, -20, 3))
        // After the reload with fake-top-y at -30, the test expects y -20 to be sent real, so y
        // -20 no longer lies in the faked range.
        it.edit("fake-top-y" to -30)
        it.lines("antiesp reload", "join dave")
        assertEquals("diamond_ore", it.see("dave", 3, -20, 3))
        assertTrue("/antiesp reload | on | off" in it.lines("antiesp what"))
    }

    @Test
    fun `3 the deep layer is sent as the fill block, without its block entities or block changes`() = Run().use {
        // The ore at -4 sits above the cutoff at -5 and stays real. Of the two chests in chunk 0,
        // 0, only the one at y 10 keeps its tile entity.
        it.lines("set 3 -20 3 diamond_ore", "set 3 -4 3 diamond_ore", "set 5 -30 5 chest", "set 6 10 6 chest", "join alice")
        assertEquals("deepslate", it.see("alice", 3, -20, 3))
        assertEquals("diamond_ore", it.see("alice", 3, -4, 3))
        assertEquals(listOf(10), it.client("alice").columns.getValue(Pair(0, 0)).tileEntities.map { tile -> tile.y })
        // These are set after the join, so they reach alice as block change packets: the one at
        // -20 must be dropped and the one at -4 passed.
        it.lines("set 7 -20 7 diamond_ore", "set 7 -4 7 diamond_ore")
        assertEquals("deepslate", it.see("alice", 7, -20, 7))
        assertEquals("diamond_ore", it.see("alice", 7, -4, 7))
    }

    @Test
    fun `4 a player below the cutoff gets the real blocks around them`() = Run().use {
        // After standing at y -10 for 40 ticks of periodic checks, alice is expected to hold chunk
        // 0, 0 real.
        it.lines("set 3 -20 3 diamond_ore", "join alice", "move alice 3 -10 3", "tick 40")
        assertEquals("diamond_ore", it.see("alice", 3, -20, 3))
    }

    @Test
    fun `5 chunks open at the cutoff are sent real with their ring, and a break there profiles again`() = Run("restore-radius" to 1).use {
        // open(1, 24) opens 24 columns of chunk 1 (all 16 at z 0, then x 16 to 23 at z 1), and
        // open(-1, 23) opens 23 of chunk -1, one short.
        it.lines(*open(1, 24), *open(-1, 23))
        for (cx in -1..3) it.lines("set ${cx * 16 + 3} -20 8 diamond_ore")
        it.lines("join alice")
        assertEquals("diamond_ore", it.see("alice", 19, -20, 8))
        assertEquals("deepslate", it.see("alice", -13, -20, 8), "23 open columns are no breach")
        // With restore-radius 1, the ring around chunk 1 turns real within ten ticks: chunk 2 (x
        // 35) does and chunk 3 (x 51) does not.
        it.lines("tick 10")
        assertEquals("diamond_ore", it.see("alice", 35, -20, 8))
        assertEquals("deepslate", it.see("alice", 51, -20, 8))
        // x -9, z 1 is column 23 of chunk -1, the one open stopped short of, so clearing -4 there
        // and breaking -5 makes the 24th open column.
        it.lines("set -9 -4 1 air", "break alice -9 -5 1", "move alice 300 64 0", "tick 10", "move alice 0 64 0", "tick 20")
        assertEquals("diamond_ore", it.see("alice", -13, -20, 8))
        assertEquals(1, Regex("cave protection is keeping").findAll(it.log).count())
    }

    @Test
    fun `6 teleports, world changes, quits and starts are followed`() {
        Run("check-interval-ticks" to 100, "debug" to true).use {
            // The restore must follow the teleport itself, since check-interval-ticks 100 is far
            // more than the 10 ticks waited.
            it.lines("set 3 -20 3 diamond_ore", "set 163 -20 3 diamond_ore deep", "join alice", "tp alice 3 -10 3", "tick 10")
            assertEquals("diamond_ore", it.see("alice", 3, -20, 3))
            it.lines("tp alice 163 -10 3 deep", "tick 10")
            assertEquals("diamond_ore", it.see("alice", 163, -20, 3))
            it.lines("quit alice", "join alice")
            assertEquals(2, Regex("deep-render ACTIVE for alice").findAll(it.log).count())
        }
        Run("enabled" to false).use {
            it.lines("set 51 -20 3 diamond_ore", "join alice")
            assertEquals("diamond_ore", it.see("alice", 51, -20, 3))
            // The reload must reach alice, who is already online, within three ticks, so her copy
            // of chunk 3 turns to deepslate without a rejoin.
            it.edit("enabled" to true)
            it.lines("antiesp reload", "tick 3")
            assertEquals("deepslate", it.see("alice", 51, -20, 3))
        }
    }

    @Test
    fun `7 settings are clamped, the old block is refused, and an unknown fill block is deepslate`() {
        Run("restore-radius" to 99, "below-zero-radius" to 0).use {
            // restore-radius 99 is logged as 16 and below-zero-radius 0 as 1, so both values are
            // clamped.
            assertTrue("restored within 16 chunks; below y=0.0 the nearest 1 chunks stay real" in it.log)
        }
        Run("view-distance" to 8).use {
            // view-distance 8 is refused with this warning, and the ore is then sent real because
            // the plug-in stays off.
            assertTrue("OLD deep-render block" in it.log)
            it.lines("set 3 -20 3 diamond_ore", "join alice")
            assertEquals("diamond_ore", it.see("alice", 3, -20, 3))
        }
        Run("view-distance" to 8, "enabled" to false).use { assertFalse("OLD deep-render block" in it.log) }
        Run("fill-block" to "minecraft:nonsense").use {
            assertTrue("falling back to DEEPSLATE" in it.log)
            it.lines("set 3 -20 3 diamond_ore", "join alice")
            assertEquals("deepslate", it.see("alice", 3, -20, 3))
        }
    }

    /** Console lines that open [columns] columns at the cutoff (y -5) and one above in chunk [cx], 0. */
    private fun open(cx: Int, columns: Int) =
        (0 until columns).flatMap { i -> listOf(-5, -4).map { y -> "set ${cx * 16 + i % 16} $y ${i / 16} air" } }.toTypedArray()
}
