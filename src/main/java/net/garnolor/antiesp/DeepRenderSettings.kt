package net.garnolor.antiesp

/**
 * Configuration for client-side fake deepslate below sea level.
 *
 * **Disabled by default.** The block used to be a different feature entirely (a server view-distance cap behind the
 * same key), so a server operator merely *updating* their jars has `deep-render.enabled` semantics change under them.
 * After an update, an old `enabled: true` would silently turn the new feature on. The upgrade path is to read nothing
 * and warn; see [of]. An operator who wants the feature renames the old block, then opts in here.
 */
class DeepRenderSettings(
    val enabled: Boolean,
    val fakeTopY: Int,
    val fillBlock: String,
    val worlds: Set<String>,
    // Radius (chunks) around the player within which chunks are restored.
    val restoreRadius: Int,
    // Extra ring of chunks added around the restore radius.
    val breachRing: Int,
    val breachMinColumns: Int,
    // Radius (chunks) of the reveal around a player below the zone threshold.
    val belowZeroRadius: Int,
    // When true, the below-zero reveal radius follows the player's view distance instead of belowZeroRadius.
    val belowZeroFollowViewDistance: Boolean,
    // Hysteresis: the zone is entered below enterBelowY and only left again above exitAboveY, so a player idling
    // near the boundary does not flip it on every check.
    val enterBelowY: Double,
    val exitAboveY: Double,
    val checkIntervalTicks: Long,
    val restoresPerTickGlobal: Int,
    val restoresPerTickPlayer: Int,
    val profileCacheSize: Int,
    val debug: Boolean,
) {
    // Largest radius the real zone around a player can reach.
    val maxRealRadius: Int = maxOf(restoreRadius + breachRing, belowZeroRadius)

    companion object {
        val DISABLED =
            DeepRenderSettings(
                enabled = false,
                fakeTopY = -5,
                fillBlock = "minecraft:deepslate",
                worlds = emptySet(),
                restoreRadius = 4,
                breachRing = 1,
                breachMinColumns = 24,
                belowZeroRadius = 5,
                belowZeroFollowViewDistance = false,
                enterBelowY = 0.0,
                exitAboveY = 8.0,
                checkIntervalTicks = 5L,
                restoresPerTickGlobal = 6,
                restoresPerTickPlayer = 2,
                profileCacheSize = 8192,
                debug = false,
            )

        /**
         * True when the on-disk config still carries the block from the old view-distance-cap feature. That block is
         * intentionally never read: interpreting an `enabled: true` that an operator left in a merged config would
         * silently switch the new feature on. [of] falls back to [DISABLED] and warns when the old block is enabled.
         */
        fun isLegacyBlock(plugin: AstralAntiEspPlugin): Boolean =
            plugin.config.contains("deep-render.view-distance") || plugin.config.contains("deep-render.always-on")

        fun of(plugin: AstralAntiEspPlugin): DeepRenderSettings {
            val cfg = plugin.config

            if (isLegacyBlock(plugin)) {
                if (cfg.getBoolean("deep-render.enabled", false)) {
                    plugin.logger.warning(
                        "config.yml still has the OLD deep-render block (the view-distance cap). It was renamed to `view-distance-limiter` and `deep-render` now means client-side fake deepslate. The cap is still running from the old keys, and the new feature stays OFF until you rename the block - it will not switch itself on for you.",
                    )
                }
                return DISABLED
            }

            val enabled = cfg.getBoolean("deep-render.enabled", false)
            val fakeTopY = cfg.getInt("deep-render.fake-top-y", -5)
            val fillBlock = cfg.getString("deep-render.fill-block", "minecraft:deepslate")!!
            val worlds =
                cfg
                    .getStringList("deep-render.worlds")
                    .map { it.lowercase() }
                    .toSet()

            val restoreRadius = cfg.getInt("deep-render.restore-radius", 0).coerceIn(0, 16)
            val breachRing = cfg.getInt("deep-render.breach-ring", 1).coerceIn(0, 4)
            val breachMinColumns = cfg.getInt("deep-render.breach-min-columns", 24).coerceIn(1, 256)
            val belowZeroRadius = cfg.getInt("deep-render.below-zero-radius", 5).coerceIn(1, 16)
            val belowZeroFollowViewDistance = cfg.getBoolean("deep-render.below-zero-follow-view-distance", false)
            val enterBelowY = cfg.getDouble("deep-render.enter-below-y", 0.0)
            val exitAboveY = cfg.getDouble("deep-render.exit-above-y", 8.0)
            val checkIntervalTicks = cfg.getLong("deep-render.check-interval-ticks", 5L).coerceAtLeast(1L)
            val restoresPerTickGlobal = cfg.getInt("deep-render.restores-per-tick", 6).coerceIn(1, 64)
            val restoresPerTickPlayer = cfg.getInt("deep-render.restores-per-tick-per-player", 2).coerceIn(1, 16)
            val profileCacheSize = cfg.getInt("deep-render.profile-cache-size", 8192).coerceIn(256, 262_144)
            val debug = cfg.getBoolean("deep-render.debug", false)

            return DeepRenderSettings(
                enabled,
                fakeTopY,
                fillBlock,
                worlds,
                restoreRadius,
                breachRing,
                breachMinColumns,
                belowZeroRadius,
                belowZeroFollowViewDistance,
                enterBelowY,
                exitAboveY,
                checkIntervalTicks,
                restoresPerTickGlobal,
                restoresPerTickPlayer,
                profileCacheSize,
                debug,
            )
        }
    }
}
