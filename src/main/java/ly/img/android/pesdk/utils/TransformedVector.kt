package ly.img.android.pesdk.utils

import android.graphics.Matrix

/**
 * A pooled point seen in two spaces: its world (destination) position and its local (source) position under a
 * local-to-world transform. Obtain one with [obtain] and [recycle] it after use.
 */
class TransformedVector private constructor() {

    /**
     * Inverse of the transform given to obtain. It is kept so each setDestinationPosition maps
     * without inverting again.
     */
    private val worldToLocal = Matrix()
    private val point = FloatArray(2)

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set
    var destinationPositionX = 0f
        private set
    var destinationPositionY = 0f
        private set

    /** Sets the world point and maps it to its local point through the inverse transform. */
    fun setDestinationPosition(x: Float, y: Float) {
        destinationPositionX = x
        destinationPositionY = y
        point[0] = x
        point[1] = y
        worldToLocal.mapPoints(point)
        sourcePositionX = point[0]
        sourcePositionY = point[1]
    }

    fun recycle() {
        // The vector returns to a shared pool and must not be used after this call.
        synchronized(pool) { pool.addLast(this) }
    }

    companion object {
        private val pool = ArrayDeque<TransformedVector>()

        /** Obtains a vector for the [localToWorld] transform. */
        @JvmStatic
        fun obtain(localToWorld: Matrix): TransformedVector {
            // Takes the most recently recycled vector. Its old positions stay until
            // setDestinationPosition is called.
            val vector = synchronized(pool) { pool.removeLastOrNull() } ?: TransformedVector()
            localToWorld.invert(vector.worldToLocal)
            return vector
        }
    }
}
