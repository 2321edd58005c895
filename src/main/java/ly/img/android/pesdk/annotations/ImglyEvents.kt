package ly.img.android.pesdk.annotations

/**
 * Marks the class that holds the event names of a state.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
