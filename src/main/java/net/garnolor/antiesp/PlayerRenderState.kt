package net.garnolor.antiesp

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-client deep-render state.
 *
 * Threading: the scalar fields and [realZone] are `@Volatile`; [realZone] is replaced as a whole set rather than
 * mutated. [chunks] is a concurrent map. [restoreQueue] and [queued] are not synchronized.
 */
class PlayerRenderState(
    val uuid: UUID,
) {
    /** Chunks in the player's real zone. */
    @Volatile
    var realZone: Set<Long> = emptySet()

    /** Render state of every tracked chunk, keyed by packed chunk key. */
    val chunks = ConcurrentHashMap<Long, ChunkRenderState>()

    @Volatile
    var worldId: UUID? = null

    @Volatile
    var worldMinY: Int = -64

    @Volatile
    var belowZone: Boolean = false

    @Volatile
    var viewDistance: Int = 8

    @Volatile
    var chunkX: Int = 0

    @Volatile
    var chunkZ: Int = 0

    @Volatile
    var active: Boolean = false

    /** Chunks waiting to be restored; [queued] mirrors its contents for fast membership checks. */
    val restoreQueue = ArrayDeque<Long>()
    val queued = HashSet<Long>()

    /** Forget all chunk states and pending restores. */
    fun resetChunks() {
        chunks.clear()
        restoreQueue.clear()
        queued.clear()
    }
}
