package net.garnolor.antiesp

enum class ChunkRenderState {
	/** Sent as deepslate below fake-top-y. */
	DEEP_RENDERED,

	/** Sent real. */
	REAL
}
