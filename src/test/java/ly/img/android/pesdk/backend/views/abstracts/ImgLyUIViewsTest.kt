/*
 * Tests the GL-backed ImgLyUITextureView and ImgLyUISurfaceView inside an Activity that supplies a
 * StateHandler. Views log setup, drawing and UI redraws into the shared log, tagged with whether
 * they ran on the GL thread. A frame is set up once, retried after a failed setup, and repeated
 * after resume. Render requests made while a frame is drawing or queued collapse into a single
 * extra frame. The helpers attach a texture view and run the GL queue until it is empty.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.operator.rox.log
import ly.img.android.pesdk.backend.operator.rox.onGl
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Gives views a StateHandler through their context; the handler is created on first use.
 */
class HostActivity : Activity(), StateHandlerContext {
    override val stateHandler by lazy { StateHandler(this) }
}

@RunWith(RobolectricTestRunner::class)
class ImgLyUIViewsTest {
    init { log.clear() }
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * Released once per texture-view draw, so a test can wait until a frame has started.
     */
    private val drawing = Semaphore(0)
    private val gl get() = if (Thread.currentThread() is GLThread) "gl" else "not gl"

    /**
     * Each glSetup result is taken from setups in order; once the list is empty, setup succeeds.
     */
    inner class TexView(context: Context = activity, private val setups: MutableList<Boolean> = mutableListOf()) :
        ImgLyUITextureView(context) {
        var gate = CountDownLatch(0)
        init { SetupInit { log.add("init") } }
        override fun glSetup(): Boolean { log += "setup"; return setups.removeFirstOrNull() ?: true }
        /**
         * The draw blocks on gate, which is open by default, so a test can hold a frame in
         * progress.
         */
        override fun onDrawGl() { log += "draw $gl"; drawing.release(); gate.await() }
    }

    inner class SurfView : ImgLyUISurfaceView(activity) {
        override fun onDrawGl() { log += "draw $gl" }
        override fun invalidate() { super.invalidate(); log += "ui" }
    }

    /**
     * Supplies a SurfaceTexture before attaching, so the view has a surface to draw into.
     */
    private fun <V : ImgLyUITextureView> attach(view: V) = view.apply {
        setSurfaceTexture(SurfaceTexture(0))
        activity.setContentView(this)
    }

    /**
     * Three GL round trips, so work queued by earlier GL events also runs.
     */
    private fun drain() = repeat(3) { onGl() }

    @Test fun attachRendersOnceOnGlThread() {
        attach(TexView())
        drain()
        assertEquals(listOf("init", "setup", "draw gl"), log)
    }

    @Test fun renderCallsDuringAFrameGiveOneMoreFrame() {
        val view = attach(TexView().apply { gate = CountDownLatch(1) })
        assertTrue(drawing.tryAcquire(5, TimeUnit.SECONDS))
        // Three render calls while the first frame is blocked give only one more frame, two draws
        // in total.
        repeat(3) { view.render() }
        view.gate.countDown()
        drain()
        assertEquals(2, log.count { it == "draw gl" })
    }

    @Test fun failedSetupIsRetriedAndResumeRendersAgain() {
        attach(TexView(setups = mutableListOf(false)))
        drain()
        // The first setup returns false, so setup runs again before the only draw.
        assertEquals(listOf("init", "setup", "setup", "draw gl"), log)
        log.clear()
        // A resume notification makes an attached view render again once the main looper has
        // passed it on.
        activity.stateHandler.getStateModel(EditorShowState::class.java).notifyResume()
        shadowOf(Looper.getMainLooper()).idle()
        drain()
        assertEquals(listOf("draw gl"), log)
    }

    @Test fun outsideStateHandlerContextThrows() {
        val e = runCatching { TexView(RuntimeEnvironment.getApplication()) }.exceptionOrNull()
        // A view built on a context without a StateHandler fails in its constructor with this
        // message.
        assertEquals("This view need an ImgLyActivity", e?.message)
    }

    @Test fun surfaceCreatedRendersAtOnce() {
        val view = SurfView().also { activity.setContentView(it) }
        view.surfaceCreated(view.holder)
        onGl()
        // invalidate entries are filtered out; a single draw must follow surface creation.
        assertEquals(listOf("draw gl"), log.filter { it != "ui" })
    }

    @Test fun requestRenderDrawsOnceWhileQueuedAndRedrawsUi() {
        val view = SurfView().also { activity.setContentView(it) }
        val busy = CountDownLatch(1)
        // Blocks the GL thread so both render requests are made while a draw is still queued.
        ThreadUtils.glRender.queueEvent { busy.await() }
        log.clear()
        view.requestRender()
        view.requestRender()
        busy.countDown()
        onGl()
        shadowOf(Looper.getMainLooper()).idle()
        // Two queued requests yield one draw, and the main looper also runs a UI invalidate.
        assertEquals(1, log.count { it == "draw gl" })
        assertTrue("ui" in log)
    }
}
