package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * One step of a [RoxOperator] chain. It links to the next operation of the preview chain and of the export chain.
 */
abstract class RoxOperation : GlObject() {

    /**
     * Null until bindStateHandler is called.
     */
    protected var stateHandler: StateHandler? = null
        private set
    protected var isHeadlessRenderer = false
        private set
    /**
     * Without a callback, flagAsDirty does nothing.
     */
    private var callback: Callback? = null
    private var nextOperation: RoxOperation? = null
    private var nextExportOperation: RoxOperation? = null

    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Only stores the flag. Subclasses read isHeadlessRenderer in doOperation.
     */
    fun setHeadlessRendered(isHeadlessRenderer: Boolean) {
        this.isHeadlessRenderer = isHeadlessRenderer
    }

    fun setNextOperation(operation: RoxOperation?) {
        nextOperation = operation
    }

    fun setNextExportOperation(operation: RoxOperation?) {
        nextExportOperation = operation
    }

    /** The last operation of the preview chain that starts here. */
    fun last(): RoxOperation = next(true)?.last() ?: this

    /** The last operation of the export chain that starts here. */
    fun lastAtExport(): RoxOperation = next(false)?.lastAtExport() ?: this

    /**
     * true follows the preview links, false the export links. A null link ends that chain.
     */
    private fun next(isPreview: Boolean) = if (isPreview) nextOperation else nextExportOperation

    /**
     * Runs this operation, then each next one of the preview or export chain.
     */
    @WorkerThread
    fun render(isPreview: Boolean) {
        var operation: RoxOperation? = this
        // Loops instead of recursing, so chain length adds no stack depth. Each step follows the
        // same mode's link, so preview and export chains may part after a shared start.
        while (operation != null) {
            operation.doOperation(isPreview)
            operation = operation.next(isPreview)
        }
    }

    @WorkerThread
    protected abstract fun doOperation(isPreview: Boolean)

    /**
     * Tells the callback that the result of this operation has changed.
     */
    protected fun flagAsDirty() {
        callback?.onDirtyFlag(this)
    }

    /** Called when the operator that holds this operation is released. */
    open fun onOperatorReleased() = Unit

    interface Callback {
        fun onDirtyFlag(operation: RoxOperation)
    }
}
