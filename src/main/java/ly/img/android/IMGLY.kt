package ly.img.android

import android.content.Context

/**
 * Entry point of the SDK: keeps the application context that the SDK's parts use.
 */
object IMGLY {

    /**
     * Volatile, so a context set on one thread is seen by getAppContext on others.
     */
    @Volatile
    private var appContext: Context? = null

    /** Keeps the application context of [context]; call it once, e.g. from Application.onCreate. */
    @JvmStatic
    fun initSDK(context: Context) {
        // The application context is kept rather than the given one; the given context is kept
        // only where applicationContext is null.
        appContext = context.applicationContext ?: context
    }

    /** The application context given to [initSDK]. */
    @JvmStatic
    fun getAppContext(): Context = appContext ?: throw IllegalStateException("IMGLY.initSDK(context) was not called.")
}
