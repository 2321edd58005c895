/*
 * Tests ProgressState through a StateHandler built on the Robolectric application, with a Listener
 * registered for its annotated events. Export, loading and preview notifications must dispatch
 * only when the state really changes. Export progress is combined across nested levels and
 * delivered to the save callback on the main looper, even when it is set from another thread. The
 * last test checks that a handler is found through wrapped contexts and that models are shared per
 * handler.
 */
package ly.img.android.pesdk.backend.model.state

import android.content.ContextWrapper
import android.os.Looper
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressStateTest {

    /**
     * The export handler is private and declared on the superclass, yet the first test expects two
     * "export" entries, so registering a Listener also wires this inherited private method.
     */
    open class Recorder {
        val events = ArrayList<String>()

        @OnEvent(ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_FINISH)
        private fun onExport() {
            events += "export"
        }
    }

    class Listener : Recorder() {
        @OnEvent(ProgressState.Event.LOADING_START, ProgressState.Event.LOADING_FINISH, ProgressState.Event.PREVIEW_BUSY, ProgressState.Event.PREVIEW_IDLE)
        fun onOther() {
            events += "other"
        }
    }

    private val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    private val state = stateHandler.getStateModel(ProgressState::class.java)
    private val listener = Listener().also { stateHandler.registerSettingsEventListener(it) }

    @Test
    fun exportDispatchesOncePerChangeAndReportsProgressOnMainThread() {
        val reported = ArrayList<Pair<Float, Boolean>>()
        // Each report pairs the progress value with whether the callback ran on the main looper,
        // so a delivery from the background thread would show up as false.
        state.setOnResultSaveProgressCallback { reported += it to (Looper.myLooper() == Looper.getMainLooper()) }

        state.notifyExportStart()
        // The repeated start changes nothing and must not dispatch; the expected events hold one
        // "export" for start and one for finish.
        state.notifyExportStart()
        state.setExportProgress(0, 4, 1)
        // The update comes from another thread and is joined before the next step, yet both
        // reports are expected with true, so delivery is posted to the main looper.
        Thread { state.setExportProgress(1, 2, 1) }.apply { start(); join() }
        // Progress is readable before the looper runs: 0.25 from level 0 step 1 of 4, plus step 1
        // of 2 inside that quarter, 0.125, gives 0.375.
        assertEquals(0.375f, state.exportProgress, 1e-6f)
        shadowOf(Looper.getMainLooper()).idle()
        state.setOnImageSaveProgressCallback { reported += it to false }
        state.setOnImageSaveProgressCallback(null)
        // A progress of 0.5 never appears in the reports, so once the image callback was set and
        // then cleared, the result callback no longer receives updates either.
        state.setExportProgress(0, 4, 2)
        shadowOf(Looper.getMainLooper()).idle()
        state.notifyExportFinish()
        state.notifyExportFinish()

        assertEquals(listOf("export", "export"), listener.events)
        assertEquals(listOf(0.25f to true, 0.375f to true), reported)
        // Finishing the export resets the progress to zero.
        assertEquals(0f, state.exportProgress)
    }

    @Test
    fun loadingAndPreviewDispatchOnlyOnRealChanges() {
        // Loading is not running and the preview is not busy at the start, so these two calls
        // dispatch nothing; only the four later transitions count.
        state.notifyLoadingFinish()
        state.setPreviewBusy(false)
        state.notifyLoadingStart()
        state.notifyLoadingStart()
        state.setPreviewBusy(true)
        state.setPreviewBusy(true)
        state.notifyLoadingFinish()
        state.setPreviewBusy(false)
        assertEquals(4, listener.events.size)

        stateHandler.unregisterSettingsEventListener(listener)
        // After unregistering, a real export start must not reach the listener.
        state.notifyExportStart()
        assertEquals(4, listener.events.size)
    }

    @Test
    fun levelProgressSplitsStepsAndClearsDeeperLevels() {
        state.setExportProgress(0, 4, 1)
        state.setExportProgress(1, 2, 1)
        // Each level divides one step of the level above it: 0.25, then half of that (0.125), then
        // 5/10 of that (0.0625), for 0.4375 in total.
        state.setExportProgress(2, 10, 5)
        assertEquals(0.25f + 0.125f + 0.0625f, state.exportProgress, 1e-6f)
        // Setting a shallower level drops the deeper ones, so step 2 of 4 yields exactly 0.5.
        state.setExportProgress(0, 4, 2)
        assertEquals(0.5f, state.exportProgress, 1e-6f)
        // A step beyond the step count (9 of 4) is clamped to 1.
        state.setExportProgress(0, 4, 9)
        assertEquals(1f, state.exportProgress)
    }

    @Test
    fun stateHandlerIsFoundThroughWrappersAndModelsAreShared() {
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()), StateHandlerContext {
            override val stateHandler = this@ProgressStateTest.stateHandler
        }
        // The handler is found through two layers of ContextWrapper until a StateHandlerContext is
        // reached.
        assertSame(stateHandler, StateHandler.findInViewContext(ContextWrapper(context)))
        // A state model asked for a model returns its handler's shared instance, here itself.
        assertSame(state, state.getStateModel(ProgressState::class.java))
        assertThrows<StateHandler.StateHandlerNotFoundException> {
            StateHandler.findInViewContext(RuntimeEnvironment.getApplication())
        }
        // A ProgressState built directly has no handler, so looking up another model fails.
        assertThrows<StateObservable.StateUnboundedException> { ProgressState().getStateModel(EditorShowState::class.java) }
    }

    /**
     * Reified wrapper so callers give the exception type as a type argument rather than as a class
     * object.
     */
    private inline fun <reified T : Throwable> assertThrows(noinline block: () -> Unit) {
        org.junit.Assert.assertThrows(T::class.java) { block() }
    }
}
