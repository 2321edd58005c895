/*
 * Tests EditorSDKResult read from the intent its Builder produces, both as built and after a
 * Parcel round trip, including a test-only Settings subclass carried in the settings list. It also
 * checks that intents not made by the builder are rejected, that passing null for a URI keeps the
 * value set earlier, and that notifyGallery sends media-scan broadcasts for the requested URIs.
 */
package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult.Status
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorSDKResultTest {
    /** A settings model of the test's own, parcelled through Settings' parcel constructor. */
    class NoteSettings : Settings<Enum<*>> {
        /**
         * The only state this model adds; null counts as the default, so hasNonDefaults is true
         * only after a note is set.
         */
        var note: String? = null

        constructor() : super()
        /**
         * Reads fields in the order writeToParcel writes them: the superclass data first, then the
         * note.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            note = parcel.readString()
        }

        override fun hasNonDefaults() = note != null

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(note)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static Java field, which is where Parcel's reflection
             * looks for it.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<NoteSettings> {
                override fun createFromParcel(source: Parcel) = NoteSettings(source)
                override fun newArray(size: Int) = arrayOfNulls<NoteSettings>(size)
            }
        }
    }

    private val source = Uri.parse("file:///sdcard/source.jpg")
    private val export = Uri.parse("file:///sdcard/result.jpg")

    /**
     * Writes the intent to a parcel, rewinds to position 0 and reads a copy back; the finally
     * block recycles the parcel even if reading throws.
     */
    private fun parcelled(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun builtResultIsReadBackAlsoAfterParcel() {
        val settingsList = SettingsList()
        settingsList.getSettingsModel(NoteSettings::class.java).note = "edited"
        val builder = EditorSDKResult.Builder(Status.EXPORT_STARTED).apply {
            setProduct(IMGLYProduct.PESDK)
            setSourceUri(source)
            setResultUri(export)
            setSettingsList(settingsList)
            setResultDimensions(1920, 1080)
            // The status is changed after the builder is created, so the result must report the
            // latest status rather than the first.
            changeStatus(Status.EXPORT_DONE)
        }

        // The same checks run on the built intent and on its parcelled copy, so the nested
        // settings must survive parcelling too.
        for (intent in listOf(builder.intent, parcelled(builder.intent))) {
            val result = EditorSDKResult(intent)
            assertEquals(IMGLYProduct.PESDK, result.product)
            assertEquals(Status.EXPORT_DONE, result.resultStatus)
            assertEquals(source, result.sourceUri)
            assertEquals(export, result.resultUri)
            assertEquals(1920, result.resultWidth)
            assertEquals(1080, result.resultHeight)
            assertTrue(result.resultIsDifferentThanSource)
            assertEquals("edited", result.settingsList.getSettingsModel(NoteSettings::class.java).note)
        }
    }

    @Test
    fun onlyMarkedIntentsAreResultsAndNullUrisKeepEarlierOnes() {
        // A plain Intent that the builder never wrote to must be rejected with an exception.
        assertThrows(EditorSDKResult.NotAnImglyResultException::class.java) { EditorSDKResult(Intent()) }

        val builder = EditorSDKResult.Builder(Status.DONE_WITHOUT_EXPORT).apply {
            setSourceUri(source)
            // Passing null after a value leaves the earlier URI in place; since the result URI
            // then equals the source, resultIsDifferentThanSource must be false.
            setSourceUri(null)
            setResultUri(source)
            setResultUri(null)
        }
        val result = EditorSDKResult(builder.intent)
        assertEquals(source, result.sourceUri)
        assertEquals(source, result.resultUri)
        assertFalse(result.resultIsDifferentThanSource)
    }

    @Suppress("DEPRECATION")
    @Test
    fun notifyGalleryScansEachRequestedSetUriThroughTheAppContext() {
        val app = RuntimeEnvironment.getApplication()
        IMGLY.initSDK(app)
        val builder = EditorSDKResult.Builder(Status.EXPORT_DONE).apply { setSourceUri(source) }

        // The first result carries only a source URI, and the second one also carries the export
        // URI.
        EditorSDKResult(builder.intent).notifyGallery(EditorSDKResult.UPDATE_SOURCE and EditorSDKResult.UPDATE_RESULT)
        builder.setResultUri(export)
        EditorSDKResult(builder.intent).notifyGallery(EditorSDKResult.UPDATE_RESULT)

        val sent = shadowOf(app).broadcastIntents
        // Exactly two broadcasts are expected: the source from the first call, then the export
        // from the second.
        assertEquals(listOf(source, export), sent.map { it.data })
        assertTrue(sent.all { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }
}
