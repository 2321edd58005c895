package ly.img.android.pesdk.backend.model.chunk

/**
 * Something that holds resources until [release] is called.
 */
interface Releasable {
    /**
     * The resources stay held until the owner calls this.
     */
    fun release()
}
