package ly.img.android.pesdk.utils

/**
 * Progress of a task in levels: level 0 is the whole task in its step count, each deeper level
 * splits the current step of the level above.
 */
class LevelProgress {

    private val levels = ArrayList<LongArray>()

    /**
     * Sets the progress of [level] to [step] of [stepCount]; the deeper levels are cleared.
     */
    @Synchronized
    fun setLevelProgress(level: Int, stepCount: Long, step: Long) {
        // Drops this level and all deeper ones. Missing levels above are then padded with 0 of 1
        // step, which adds nothing and leaves the scale unchanged.
        while (levels.size > level) levels.removeAt(levels.lastIndex)
        while (levels.size < level) levels.add(longArrayOf(1, 0))
        levels.add(longArrayOf(stepCount, step))
    }

    @Synchronized
    fun reset() = levels.clear()

    @Synchronized
    fun getProgressF(): Float {
        var progress = 0.0
        var scale = 1.0
        for ((stepCount, step) in levels) {
            // A non-positive step count stops the sum, so deeper levels never divide by zero.
            if (stepCount <= 0) break
            // E.g. level 0 at 2 of 4 and level 1 at 1 of 2 give 2/4 + (1/4)(1/2) = 0.625.
            progress += scale * step / stepCount
            scale /= stepCount
        }
        return progress.coerceIn(0.0, 1.0).toFloat()
    }

    private operator fun LongArray.component1() = this[0]
    private operator fun LongArray.component2() = this[1]
}
