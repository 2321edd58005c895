/*
 * Tests RoxOperator with Op subclasses that log each call, with their thread, into a shared list.
 * The preview and export chains are rendered on the GL thread, and a class used by both chains is
 * created only once. Dirty flags reach the operator callback. Releasing the GL context releases
 * every operation and stops event delivery until the context is rebound.
 */
package ly.img.android.pesdk.backend.operator.rox

import java.util.Collections
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the block on the GL render thread after all events queued before, and waits for it. */
fun onGl(block: () -> Unit = {}) = FutureTask { block() }.also { ThreadUtils.glRender.queueEvent(it) }.get(5, TimeUnit.SECONDS)

/**
 * Synchronized because operations write to it on the GL thread while the test thread reads it.
 */
val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
/**
 * Records every Op constructed, so the tests can count instances and call one directly.
 */
private val made = mutableListOf<Op>()
private val onGlThread get() = Thread.currentThread() is GLThread

/**
 * Logs the operation name, the preview flag and whether the call ran on a GLThread.
 */
abstract class Op : RoxOperation() {
    private val name = javaClass.simpleName
    init { made += this }
    override fun doOperation(isPreview: Boolean) { log += "$name $isPreview $onGlThread" }
    override fun onRelease() { log += "release $name $onGlThread" }
    override fun onOperatorReleased() { log += "released $name" }
    @OnEvent(EditorShowState.Event.UI_OVERLAY_INVALID) fun onUi() { log += "event $name" }
    fun dirty() = flagAsDirty()
}
class A : Op()
class B : Op()
class C : Op()

@RunWith(RobolectricTestRunner::class)
class RoxOperatorTest {
    /**
     * The lists are top-level and shared by all tests, so each test instance clears them first.
     */
    init { log.clear(); made.clear() }
    private val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    /**
     * Preview runs A then B and export runs A then C; made is filled before any render, so
     * instances exist once the chains are set.
     */
    private val operator = RoxOperator(stateHandler).apply {
        setOperations(A::class.java, B::class.java)
        setExportOperations(A::class.java, C::class.java)
    }

    @Test fun rendersPreviewAndExportChainsSharingOneInstance() {
        onGl { operator.render(true); operator.render(false) }
        assertEquals(listOf("A true true", "B true true", "A false true", "C false true"), log)
        // Three instances for four chain entries: A is shared by both chains.
        assertEquals(3, made.size)
    }

    @Test fun renderWithoutOperationsThrows() {
        assertThrows(RuntimeException::class.java) { RoxOperator(stateHandler).render(true) }
    }

    @Test fun dirtyOperationReachesCallback() {
        var dirty = 0
        operator.setCallback(object : RoxOperator.Callback { override fun onResultDirty() { dirty++ } })
        // flagAsDirty reaches the callback at once, without a GL round trip.
        made[0].dirty()
        assertEquals(1, dirty)
    }

    @Test fun releaseUnregistersAndReboundRegistersAgain() {
        val showState = stateHandler.getStateModel(EditorShowState::class.java)
        // Waits for pending GL work before releasing, and again afterwards so the release calls
        // queued on the GL thread have run.
        onGl()
        operator.releaseGlContext()
        onGl()
        showState.triggerUiOverlayRedraw()
        operator.reboundGlContext()
        showState.triggerUiOverlayRedraw()
        // Two redraws are triggered but each operation logs one event, so the one sent while
        // released is not delivered; sorting ignores the thread-dependent order.
        val expected = listOf("A", "B", "C").flatMap { listOf("release $it true", "released $it", "event $it") }
        assertEquals(expected.sorted(), log.sorted())
    }
}
