package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Size
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This class manages a chain of [RoxOperation] and is able to render them together into process
 */
class RoxOperator @JvmOverloads constructor(
    val stateHandler: StateHandler,
    val isHeadlessRenderer: Boolean = false
) : GlObject(), RoxOperation.Callback {

    private val instances = mutableMapOf<Class<out RoxOperation>, RoxOperation>()
    private var first: RoxOperation? = null
    private var firstAtExport: RoxOperation? = null
    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Will release all operations and their additional resources.
     */
    override fun onRelease() {
        // GL resources can only be freed on a GL thread, so off that thread the release is queued
        // on the render thread if one exists; if none exists the GL release is skipped.
        val currentThread = Thread.currentThread()
        if (currentThread is GLThread) {
            instances.values.forEach {
                // Each operation is released in its own try block so one failure does not stop the
                // rest from being released.
                try {
                    it.releaseGlContext()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            ThreadUtils.getGlRenderIfExists()?.queueEvent {
                instances.values.forEach {
                    try {
                        it.releaseGlContext()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // This runs at once on the calling thread, so when the GL release was queued it may finish
        // before that queued release runs.
        instances.values.forEach {
            try {
                it.onOperatorReleased()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Listeners are unregistered here and registered again in onRebound, so a released
            // operator can be rebound with the same instances.
            stateHandler.unregisterSettingsEventListener(it)
        }
    }

    override fun onRebound() {
        super.onRebound()
        instances.forEach { (_, instance) ->
            stateHandler.registerSettingsEventListener(instance)
        }
    }

    /**
     * Render the operation into their texture or render target by requesting a texture from there
     * dependencies.
     *
     * @param isPreview true to render the preview chain, false to render the export chain.
     */
    @WorkerThread
    fun render(isPreview: Boolean) {
        (if (isPreview) first else firstAtExport)?.render(isPreview)
            ?: throw RuntimeException("Operator can't render, because it has no Operations")
    }

    /**
     * Set the list of operations which should be used on export.
     *
     * @param operations an array of [RoxOperation] classes
     * @see setOperations
     */
    fun setExportOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) =
        setOperations(operations, true)

    /**
     * Set the list of operations which should be used on export.
     *
     * @param operations an array of [RoxOperation] classes
     * @see setOperations
     */
    fun setExportOperationArray(@Size(min = 1) operations: Array<out Class<out RoxOperation>>) =
        setOperations(operations, true)

    private fun setOperations(
        operations: Array<out Class<out RoxOperation>>,
        isForExport: Boolean
    ) {
        // Only the chain being set is cleared; the other chain keeps its start, and instances stay
        // cached in the map for reuse.
        if (isForExport) {
            firstAtExport = null
        } else {
            first = null
        }
        // An empty array leaves the chain null, so a later render of that chain throws.
        for (operation in operations) {
            add(getOrCreateOperationInstance(operation), isForExport)
        }
    }

    /**
     * Set the list of operations which should be used on preview.
     *
     * @param operations an array of [RoxOperation] classes
     */
    fun setOperations(@Size(min = 1) vararg operations: Class<out RoxOperation>) =
        setOperations(operations, false)

    // Creates instances on the first time
    private fun getOrCreateOperationInstance(operationClass: Class<out RoxOperation>): RoxOperation {
        // One instance per class is shared by the preview and export chains, so the same object
        // can sit in both.
        return instances.getOrPut(operationClass) {
            operationClass.newInstance().also { instance ->
                instance.bindStateHandler(stateHandler)
                instance.setCallback(this)
                instance.setHeadlessRendered(isHeadlessRenderer)
                stateHandler.registerSettingsEventListener(instance)
            }
        }
    }

    // Build the operation chain.
    private fun add(operation: RoxOperation, isExportOperation: Boolean) {
        if (isExportOperation) {
            // Appending walks to the end of the chain on every call, so building a chain of n
            // operations costs O(n²) steps.
            firstAtExport = firstAtExport?.also {
                it.lastAtExport().setNextExportOperation(operation)
            } ?: operation
        } else {
            first = first?.also {
                it.last().setNextOperation(operation)
            } ?: operation
        }
    }

    /*
     * ============================================================================================
     * RoxOperation.Callback
     * ============================================================================================
     */
    override fun onDirtyFlag(operation: RoxOperation) {
        // Any operation marking itself dirty is forwarded as a single result-dirty signal; nothing
        // happens while no callback is set.
        callback?.onResultDirty()
    }

    interface Callback {
        /**
         * Called if the rendered result may be different from a previous result and
         * a rerender should be made.
         */
        fun onResultDirty()
    }

}
