package ly.img.android.pesdk.backend.model.state.manager

/**
 * A context (mostly the editor activity) that holds the [StateHandler] of its views.
 */
interface StateHandlerContext {
    /**
     * Returned by StateHandler.findInViewContext for views whose context chain contains this
     * context.
     */
    val stateHandler: StateHandler
}
