package ly.img.android

/**
 * The IMG.LY products. This library is the photo editor SDK (package ly.img.android.pesdk).
 */
enum class IMGLYProduct {
    /**
     * The only value; the example passes it to the editor result.
     */
    PESDK
}
