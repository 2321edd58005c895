package ly.img.android.pesdk.annotations

/**
 * Marks a method without arguments that a [ly.img.android.pesdk.backend.model.state.manager.StateHandler]
 * calls when one of the named events is dispatched.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String)
