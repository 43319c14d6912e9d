// Stand-in for Paper's scheduler (stubs/ only, never in the plug-in's jar): counted in ticks; the server's tick()
// runs what is due, and asynchronous tasks run at the next tick.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

interface BukkitTask {
    fun cancel()
}

class BukkitScheduler {
    private var currentTick = 0L
    private val tasks = ArrayList<Task>()

    private class Task(val runnable: Runnable, var due: Long, val period: Long) : BukkitTask {
        var cancelled = false

        override fun cancel() {
            cancelled = true
        }
    }

    private fun schedule(runnable: Runnable, delay: Long, period: Long): BukkitTask =
        Task(runnable, currentTick + maxOf(1L, delay), period).also { tasks.add(it) }

    fun runTask(plugin: Plugin, runnable: Runnable) = schedule(runnable, 1L, 0L)

    fun runTaskLater(plugin: Plugin, runnable: Runnable, delay: Long) = schedule(runnable, delay, 0L)

    fun runTaskTimer(plugin: Plugin, runnable: Runnable, delay: Long, period: Long) = schedule(runnable, delay, period)

    fun runTaskAsynchronously(plugin: Plugin, runnable: Runnable) = schedule(runnable, 1L, 0L)

    fun tick() {
        currentTick++
        for (task in tasks.filter { it.due <= currentTick }) {
            if (task.cancelled) continue
            task.runnable.run()
            if (task.period > 0) task.due += task.period else task.cancelled = true
        }
        tasks.removeAll { it.cancelled }
    }
}
