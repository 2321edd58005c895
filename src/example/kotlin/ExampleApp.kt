package ly.img.android.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.audio.PCMChannelConverterGetDataMapper23
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.RevertibleField
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.NumberAnimator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example app: `mvn -B -Pexample test` starts [EditorActivity] under Robolectric, calls the
 * library's jobs once each on its own input and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /** The host app's editor activity: its views find the state handler through it. */
    class EditorActivity : Activity(), StateHandlerContext {
        override val stateHandler by lazy { StateHandler(this) }
    }

    class TextSettings : Settings<Enum<*>>() {
        @RevertibleField
        var text = "hello"

        override fun hasNonDefaults() = text != "hello"

        fun edit(newText: String) {
            saveState()
            text = newText
            dispatchEvent("TextSettings.TEXT")
        }

        fun undo() = revertState()
    }

    class EventLog {
        @OnEvent(ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_FINISH, "TextSettings.STATE_REVERTED")
        fun onEvent() = println("  event received")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        IMGLY.initSDK(activity)
        val stateHandler = activity.stateHandler
        stateHandler.registerSettingsEventListener(EventLog())

        println("Channel mapping: stereo frame (30000, 20000) to 3 channels:")
        val mapper = PCMChannelConverterGetDataMapper23(shortArrayOf(30000, 20000))
        println("  " + (0..2).map { mapper(it) })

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
            setSettingsList(SettingsList().apply { getSettingsModel(TextSettings::class.java).text = "kept" })
            setResultDimensions(640, 480)
        }
        val result = EditorSDKResult(builder.intent)
        println("  ${result.resultStatus} ${result.product} ${result.resultUri} ${result.resultWidth}x${result.resultHeight}")
        println("  settings text: ${result.settingsList.getSettingsModel(TextSettings::class.java).text}")
        result.notifyGallery(EditorSDKResult.UPDATE_SOURCE and EditorSDKResult.UPDATE_RESULT)
        println("  gallery broadcasts: ${shadowOf(activity.application).broadcastIntents.map { it.data }}")

        println("Number animation 0..10 as Int:")
        val values = ArrayList<Int>()
        NumberAnimator.of<Int>(0, 10) { values += it }.apply { duration = 100 }.start()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        println("  first ${values.first()}, last ${values.last()}")
    }
}
