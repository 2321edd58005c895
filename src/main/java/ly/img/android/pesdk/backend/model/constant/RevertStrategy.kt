package ly.img.android.pesdk.backend.model.constant

/**
 * How a [ly.img.android.pesdk.backend.model.state.manager.RevertibleField] is saved and reverted.
 */
enum class RevertStrategy {
    /** Not saved. */
    NONE,
    /** The value itself is kept and written back. */
    PRIMITIVE,
    /** A deep copy is kept and a copy of it written back. */
    CLONE_REVERT,
    /** A list of layer settings: each layer's save state is kept and the list refilled. */
    SETTINGS_LIST_REVERT,
    /** The value is a Revertible that saves and reverts itself in place. */
    REVERTIBLE_INTERFACE
}
