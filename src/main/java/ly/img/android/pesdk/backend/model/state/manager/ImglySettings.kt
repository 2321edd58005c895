package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings whose values live in slots, one for each property delegated to [value].
 * [SaveState] saves, compares and restores the slots through the value dump.
 */
abstract class ImglySettings : Settings<Enum<*>>() {

    private class Slot<T>(
        initial: T,
        val revertible: Boolean,
        val persistent: Boolean,
        val hasChangesMarker: Boolean
    ) : ReadWriteProperty<ImglySettings, T> {
        /**
         * Held as Any?, so restoreValueDump can write a dump entry back without a cast.
         */
        var value: Any? = initial

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: ImglySettings, property: KProperty<*>) = value as T

        override fun setValue(thisRef: ImglySettings, property: KProperty<*>, value: T) {
            this.value = value
        }
    }

    // Still null while the Settings constructor runs, before the initializers of this class.
    private val slots: ArrayList<Slot<*>>? = ArrayList()

    /**
     * A property delegate holding its value in a new slot.
     *
     * @param revertible whether a revert writes the slot back
     * @param persistent whether the value is written when a save state is parcelled
     * @param hasChangesMarker whether the slot counts for [hasChanges]
     */
    protected fun <T> value(
        initial: T,
        revertible: Boolean = true,
        persistent: Boolean = true,
        hasChangesMarker: Boolean = true
    ): ReadWriteProperty<ImglySettings, T> = Slot(initial, revertible, persistent, hasChangesMarker).also { slots!!.add(it) }

    /**
     * False while slots is still null, when called from the Settings constructor.
     */
    val hasRevertibleValues: Boolean
        get() = slots?.any { it.revertible } ?: false

    /**
     * The slots' values, a non-persistent one wrapped in [NonPersistentWrapper.Value].
     */
    fun createValueDump(): Array<Any?> =
        slots.orEmpty().map { if (it.persistent) it.value else NonPersistentWrapper.Value(it.value) }.toTypedArray()

    /**
     * Per slot, whether it counts for [hasChanges].
     */
    fun getChangeMarkerList(): Array<Boolean> = slots.orEmpty().map { it.hasChangesMarker }.toTypedArray()

    /**
     * Writes back the revertible slots that differ from the dump; [NonPersistentWrapper.Empty] entries are skipped.
     *
     * @return true if any slot changed
     */
    fun restoreValueDump(dump: Array<Any?>?): Boolean {
        // A null dump restores nothing and reports no change.
        if (dump == null) {
            return false
        }
        var changed = false
        // Dump entries are matched by slot index, so the dump must come from the same class with
        // the same slot order. A shorter dump throws.
        slots.orEmpty().forEachIndexed { i, slot ->
            val saved = dump[i]
            // Non-revertible slots and Empty entries, such as non-persistent values read back from
            // a parcel, keep their current value.
            if (slot.revertible && saved !is NonPersistentWrapper.Empty) {
                val value = if (saved is NonPersistentWrapper.Value) saved.value else saved
                // Compared with equals, so an equal value written back does not count as a change.
                if (value != slot.value) {
                    slot.value = value
                    changed = true
                }
            }
        }
        return changed
    }
}
