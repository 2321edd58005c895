/*
 * Runs as one Robolectric test that builds EditorActivity, passes it to IMGLY.initSDK, then drives
 * one SDK feature after another and prints what each returns. The activity's state handler is the
 * shared state: EventLog is registered on it first, and the progress state, the text settings and
 * the operation chain all come from it. Decoding works only because fake track data and a
 * pass-through codec are registered with Robolectric's shadows before the decoder is made.
 */
package ly.img.android.example

import android.app.Activity
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.nio.ByteBuffer
import java.util.concurrent.FutureTask
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.audio.PCMChannelConverterGetDataMapper23
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.RevertibleField
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.ui.layer.TouchableUIElement
import ly.img.android.pesdk.ui.layer.UIGroupElement
import ly.img.android.pesdk.utils.NumberAnimator
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The example app: `mvn -B -Pexample test` starts [EditorActivity] under Robolectric, calls the
 * library's jobs once each on its own input and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /** The host app's editor activity: its views find the state handler through it. */
    class EditorActivity : Activity(), StateHandlerContext {
        /**
         * Lazy, so the handler is built on first read from the fully constructed activity, and
         * every later read gets that same instance.
         */
        override val stateHandler by lazy { StateHandler(this) }
    }

    class TextSettings : Settings<Enum<*>>() {
        @RevertibleField
        var text = "hello"

        override fun hasNonDefaults() = text != "hello"

        fun edit(newText: String) {
            // The save is taken before the assignment, so the saved state holds the text as it was
            // before this edit.
            saveState()
            text = newText
            dispatchEvent("TextSettings.TEXT")
        }

        fun undo() = revertState()
    }

    class EventLog {
        /**
         * Registered at 113, so this runs when any of these three names is dispatched.
         */
        @OnEvent(ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_FINISH, "TextSettings.STATE_REVERTED")
        fun onEvent() = println("  event received")
    }

    /**
     * Prints the preview flag it is run with; it holds no resources, so onRelease has nothing to
     * free.
     */
    class Blur : RoxOperation() {
        override fun doOperation(isPreview: Boolean) = println("  blur, preview: $isPreview")
        override fun onRelease() = Unit
    }

    class Sharpen : RoxOperation() {
        override fun doOperation(isPreview: Boolean) = println("  sharpen, preview: $isPreview")
        override fun onRelease() = Unit
    }

    /** A handle: its touch distance is how far the touch lies left or right of it. */
    class Handle(val name: String) : TouchableUIElement() {
        override fun getTouchDistance(vectorPos: TransformedVector): Float {
            val local = obtainLocalToWorldTransformedVector().apply {
                setDestinationPosition(vectorPos.destinationPositionX, vectorPos.destinationPositionY)
            }
            // Worked: with worldWidth 10, a local x of -3 gives 3, 15 gives 5 and 4 gives 0, so
            // every touch inside the span ties at zero and the vertical offset is ignored.
            val dx = maxOf(-local.sourcePositionX, local.sourcePositionX - worldWidth, 0f)
            local.recycle()
            return dx
        }

        override fun onDraw(canvas: Canvas) = Unit
    }

    /** Lays out a handle at each end of its width. */
    class HandleBar : UIGroupElement() {
        init {
            listOf(Handle("left"), Handle("right")).alsoAddTo(elements)
        }

        override fun onSize(width: Float, height: Float) = elements.forEachIndexed { i, it ->
            it.setSize(10f, 10f)
            // Index 0 goes half a width left of worldX and index 1 half a width right: with worldX
            // 100 and width 200, x is 0 and 200, both at worldY.
            it.setPosition(worldX + (i - 0.5f) * width, worldY)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        // Must come before any SDK part reads the app context, since IMGLY.getAppContext throws
        // IllegalStateException until this has run.
        IMGLY.initSDK(activity)
        val stateHandler = activity.stateHandler
        stateHandler.registerSettingsEventListener(EventLog())

        println("Channel mapping: stereo frame (30000, 20000) to 3 channels:")
        val mapper = PCMChannelConverterGetDataMapper23(shortArrayOf(30000, 20000))
        println("  " + (0..2).map { mapper(it) })

        println("Audio decoding: 4 samples of 16-bit mono PCM:")
        val uri = Uri.parse("file:///sdcard/tone.pcm")
        // Eight bytes hold the four 16-bit samples; the native order set here carries over to
        // asShortBuffer, so the shorts are laid out in the byte order MediaCodec's PCM is read in.
        val pcm = ByteBuffer.allocate(8).order(AudioSource.PCM_BYTE_ORDER)
        pcm.asShortBuffer().put(shortArrayOf(100, -100, 200, -200))
        // The format has no max input size, so FormatInfo's bufferSize falls back to 1000 × 1 × 2
        // = 2000 bytes; its mime starts with "audio/", so AudioSource picks this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), MediaFormat.createAudioFormat("audio/raw", 1000, 1), pcm.array())
        // The device's codec: a plain PCM pass-through decoder.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })
        val decoder = NativeAudioDecoder(AudioSource(activity, uri))
        // Each call hands one decoded chunk to the lambda; the loop ends when the call returns
        // false.
        while (decoder.pullNextShortData { _, samples -> println("  " + samples.toList()) }) Unit
        decoder.release()

        println("Export progress:")
        val progress = stateHandler.getStateModel(ProgressState::class.java)
        progress.setOnResultSaveProgressCallback { println("  progress $it") }
        progress.notifyExportStart()
        progress.setExportProgress(0, 4, 1)
        progress.setExportProgress(1, 2, 1)
        progress.notifyExportFinish()

        println("Settings save and revert:")
        val settings = stateHandler.getSettingsModel(TextSettings::class.java)
        settings.edit("edited")
        println("  after edit: ${settings.text}")
        settings.undo()
        println("  after revert: ${settings.text}")

        println("Editor result:")
        val builder = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE).apply {
            setProduct(IMGLYProduct.PESDK)
            setSourceUri(Uri.parse("file:///sdcard/source.jpg"))
            setResultUri(Uri.parse("file:///sdcard/result.jpg"))
            // This list is apart from the state handler: it makes its own TextSettings through the
            // no-arg constructor and sets it to "kept", untouched by the edit above.
            setSettingsList(SettingsList().apply { getSettingsModel(TextSettings::class.java).text = "kept" })
            setResultDimensions(640, 480)
        }
        val result = EditorSDKResult(builder.intent)
        println("  ${result.resultStatus} ${result.product} ${result.resultUri} ${result.resultWidth}x${result.resultHeight}")
        println("  settings text: ${result.settingsList.getSettingsModel(TextSettings::class.java).text}")
        result.notifyGallery(EditorSDKResult.UPDATE_SOURCE and EditorSDKResult.UPDATE_RESULT)
        println("  gallery broadcasts: ${shadowOf(activity.application).broadcastIntents.map { it.data }}")

        println("Operation chain on the GL thread:")
        val operator = RoxOperator(stateHandler).apply {
            setOperations(Blur::class.java, Sharpen::class.java)
            setExportOperations(Blur::class.java)
        }
        // The GL thread runs its events in order, and get() blocks the test thread until both
        // render calls have run there; an exception inside comes back wrapped in an
        // ExecutionException.
        FutureTask { operator.render(true); operator.render(false) }.also { ThreadUtils.glRender.queueEvent(it) }.get()

        println("Touched ui element:")
        val bar = HandleBar().apply { setPosition(100f, 50f); setSize(200f, 20f) }
        // (195, 50) lies 5 short of the right handle's x of 200 from the layout at 104, while
        // (100, 50) is midway between both handles; the second result is printed uncast, so null
        // shows as null.
        println("  at (195, 50): ${(bar.getTouchedElement(195f, 50f) as Handle).name}, at (100, 50): ${bar.getTouchedElement(100f, 50f)}")

        println("Number animation 0..10 as Int:")
        val values = ArrayList<Int>()
        NumberAnimator.of<Int>(0, 10) { values += it }.apply { duration = 100 }.start()
        // Advances the main looper by 200 ms, twice the animation's 100 ms, before values is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        // first() and last() throw NoSuchElementException if no value was delivered.
        println("  first ${values.first()}, last ${values.last()}")
    }
}
