package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.IntentHelper
import kotlin.reflect.KProperty

/**
 * This class represents the requested data from the SDK.
 */
class EditorSDKResult(var intent: Intent) {

    /**
     * The lazy delegate reads the extra once and caches it. Later writes to the intent, or a
     * replaced intent, are not reflected here.
     */
    val settingsList by lazy { settingsListField }
    /**
     * This is also cached on first access. Two null uris count as equal, so the result is false
     * when neither is set.
     */
    val resultIsDifferentThanSource by lazy { resultUri != sourceUri }

    /** The Intent Extra that's used to transfer data between an [EditorBuilder] and an [Intent] */
    private enum class Extra(idValue: String? = null) {
        /** Saves the [Status] of the editor */
        RESULT_STATUS,
        /** Saves the current [SettingsList] that's used in the editor. */
        SETTINGS_LIST,
        /** The source uri of the image. The value will be still set if the image ist not exported. */
        SOURCE_URI,
        /** The transfer uri of the image. If this is not set. The source uri was a cloud uri. */
        RESULT_URI,
        /** The IMG.LY Product for which the intent should start. */
        PRODUCT,
        /** The RESULT_WIDTH is the real image size of the export. */
        RESULT_WIDTH,
        /** The RESULT_HEIGHT is the real image size of the export */
        RESULT_HEIGHT;
        /**
         * Without an explicit id, the key is the constant's name. SOURCE_URI, RESULT_URI and
         * SETTINGS_LIST therefore match the keys in LegacySupport.
         */
        var id: String = idValue ?: name
        /**
         * The type parameter is reified from the property's declared type, so each property reads
         * its extra as its own type.
         */
        operator inline fun <reified T : Any?> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T {
            return IntentHelper.read(thisRef.intent, id, T::class) as T
        }

        operator inline fun <reified T : Any?> setValue(thisRef: EditorSDKResult, property: KProperty<*>, value: T) {
            return IntentHelper.write(thisRef.intent, id, T::class, value)
        }
    }

    /** The IMG.LY Product for which the intent should start. */
    var product: IMGLYProduct by Extra.PRODUCT
        internal set
    /** The source uri of the image. The value will be still set if the image ist not exported. */
    var sourceUri: Uri? by Extra.SOURCE_URI
        internal set
    /** The transfer uri of the image. If this is not set. The source uri was a cloud uri. */
    var resultUri: Uri? by Extra.RESULT_URI
        internal set
    /** Saves the [Status] of the editor */
    var resultStatus: Status by Extra.RESULT_STATUS
        internal set
    /** The RESULT_WIDTH is the real image size of the export. */
    var resultWidth: Int by Extra.RESULT_WIDTH
        internal set
    /** The RESULT_HEIGHT is the real image size of the export */
    var resultHeight: Int by Extra.RESULT_HEIGHT
        internal set

    /** Saves the current [SettingsList] that's used in the editor. */
    private var settingsListField: SettingsList by Extra.SETTINGS_LIST

    /** @SeeAlso [NotAnImglyResultException] */
    init {
        // The result extras are only read from intents that carry the marker. Any other intent is
        // rejected here instead of yielding missing values.
        if (!(intent.getBooleanExtra(IS_IMGLY_RESULT_EXTRA, false))) {
            throw NotAnImglyResultException()
        }
    }


    ///// Not recommended old methods

    /** If it's true then the result is different from the source image. By default it is only set if
     * the source image differs from the result image uri. */
    @Deprecated("Use resultIsDifferentThanSource instead", ReplaceWith("resultIsDifferentThanSource"))
    val resultIsDifferentThenSource: Boolean
        get() = resultIsDifferentThanSource

    /** Notify the system to update the source image (or result image) and the preview thumbnail */
    @Deprecated("Is not needed anymore", level = DeprecationLevel.WARNING)
    fun notifyGallery(to: Int) {
        // The constants are complements of bit flags: UPDATE_SOURCE inverts to 1 and UPDATE_RESULT
        // to 2. Passing UPDATE_SOURCE (-2) gives to.inv() = 1, so only the source is scanned.
        // Passing UPDATE_SOURCE and UPDATE_RESULT (-4) gives 3, so both are scanned.
        if (to.inv() and UPDATE_SOURCE.inv() != 0) notifyUrlToGallery(sourceUri)
        if (to.inv() and UPDATE_RESULT.inv() != 0) notifyUrlToGallery(resultUri)
    }

    @Deprecated("No need for with Scoped Storage", level = DeprecationLevel.WARNING)
    private fun notifyUrlToGallery(uri: Uri?) {
        if (uri == null) return
        // Passing a null uri to the media scanner is avoided by the return above.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        IMGLY.getAppContext().sendBroadcast(intent)
    }

    /** This class can be used to create a editor result intent.
     * Use this only if you implement your own editor editor. */
    class Builder
    @JvmOverloads
    /**
     * Creates a new [EditorSDKResult.Builder] and sets the status flag.
     *
     * @param status The initial status of the result
     * @param intent which intent should be used. Default is a blank intent.
     */
    constructor(val status: Status, var intent: Intent = Intent()) {

        val result: EditorSDKResult = let {
            // The marker has to be on the intent before the wrapper is built, because the init
            // check throws on any intent without it.
            intent.putExtra(IS_IMGLY_RESULT_EXTRA, true)
            val result = EditorSDKResult(intent)
            // Every builder result starts with a status, so resultStatus is set even if nothing
            // else is.
            result.resultStatus = status
            result
        }

        /**
         * You can change the [Status] of result anywhere.
         *
         * @param status should be the new status.
         */
        fun changeStatus(status: Status) {
            result.resultStatus = status
        }

        /** Specify which [IMGLYProduct] was edited. */
        fun setProduct(value: IMGLYProduct) {
            result.product = value
        }

        /** Specify which source uri the image has. */
        fun setSourceUri(value: Uri?) {
            // A null value leaves any earlier source uri unchanged; it never clears it.
            if (value != null) result.sourceUri = value
        }

        /** Specify which result uri the image has. */
        fun setResultUri(value: Uri?) {
            // As with the source uri, null is ignored and a previously set result uri stays.
            if (value != null) result.resultUri = value
        }

        /** Specify which [SettingsList] was edited. */
        fun setSettingsList(value: SettingsList) {
            // The settings list is written through the private field, while readers see it through
            // the lazy settingsList.
            result.settingsListField = value
        }

        /** Specify which width and height the image has. */
        fun setResultDimensions(width: Int, height: Int) {
            // Width and height are always written together, as a pair.
            result.resultWidth = width
            result.resultHeight = height
        }

    }


    companion object {

        /** With the constant UPDATE_SOURCE the source image should update in gallery. */
        @Deprecated("Is not needed anymore")
        const val UPDATE_SOURCE = -2
        /** With the constant UPDATE_RESULT the result image should update in gallery. */
        @Deprecated("Is not needed anymore")
        const val UPDATE_RESULT = -3

        /** This boolean extra is used by the [EditorSDKResult.Builder] */
        const val IS_IMGLY_RESULT_EXTRA = "IS_IMGLY_RESULT"
    }

    @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
    object LegacySupport {
        /** Saves the current [SettingsList] that's used in the editor. */
        @JvmField
        val SETTINGS_LIST = "SETTINGS_LIST"

        /** The source uri of the image. */
        @JvmField
        val SOURCE_IMAGE_URI = "SOURCE_URI"

        /** The transfer uri of the image. If this is not set. The source uri was a cloud uri. */
        @JvmField
        val RESULT_IMAGE_URI = "RESULT_URI"
    }

    /** Thrown if the wrapped intent is not marked as an IMG.LY result. */
    class NotAnImglyResultException : RuntimeException("This intent is not an EditorSDKResult.")

    /** You should put an IMG.LY status to reliably identify IMG.LY results to the intent. */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class ToUpdate

    /**
     * Use this [Status] to ensure that the saved intent is the result of an IMG.LY editor and not of
     * any other intent.
     */
    enum class Status {
        /**
         * This status is code if the user pressed the back button on the main menu
         */
        CANCELED,
        /**
         * This status is send if the system canceled this editor SDK. It means that the app
         * performing the editor SDK was set backgrounded by the system. This may happen if the other application goes into a foreground and
         * needs more memory.
         */
        CANCELED_BY_SYSTEM,
        /**
         * This status is set if the editor emerged, but the user leaves the editor without
         * exporting the image.
         */
        DONE_WITHOUT_EXPORT,
        /**
         * Internal use only.
         */
        EXPORT_STARTED,
        /** This status is final. The export is Done and the image was stored with all
         * changes.
         */
        EXPORT_DONE
    }

}
