package ly.img.android.opengl.canvas

/**
 * Base of an object that holds resources of a GL context.
 */
abstract class GlObject {

    /**
     * Frees the GL resources of this object.
     */
    fun releaseGlContext() {
        onRelease()
    }

    /**
     * Binds this object again after [releaseGlContext].
     */
    fun reboundGlContext() {
        onRebound()
    }

    protected abstract fun onRelease()

    /**
     * Does nothing by default; only objects that must rebind their resources override it.
     */
    protected open fun onRebound() = Unit
}
