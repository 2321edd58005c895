/*
 * Tests how Settings and ImglySettings save, revert, compare and parcel their state through a
 * shared StateHandler. Shape declares one field for each RevertibleField strategy, and Look uses
 * delegated value slots with the revertible, persistent and hasChangesMarker options. saveState
 * must come before revertState for a revert to do anything. A revert replays the model's own
 * events since the save and then dispatches STATE_REVERTED to listeners such as Heard. Save states
 * survive a Parcel round trip, and frozen copies ignore both save and revert.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.constant.RevertStrategy.CLONE_REVERT
import ly.img.android.pesdk.backend.model.constant.RevertStrategy.REVERTIBLE_INTERFACE
import ly.img.android.pesdk.backend.model.constant.RevertStrategy.SETTINGS_LIST_REVERT
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Saves only its counter as an Int; revertState casts it back, so it expects its own save
     * state.
     */
    class Counter : Revertible {
        var n = 0
        override fun createSaveState() = n
        override fun revertState(saveState: Any?) { n = saveState as Int }
    }

    class Layer : AbsLayerSettings {
        @RevertibleField var size = 1
        constructor() : super()
        /**
         * Reads size after the superclass fields, in the same order writeToParcel writes them.
         */
        constructor(p: Parcel) : super(p) { size = p.readInt() }
        override fun writeToParcel(d: Parcel, f: Int) { super.writeToParcel(d, f); d.writeInt(size) }
        override fun hasNonDefaults() = false
        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<Layer> {
                override fun createFromParcel(p: Parcel) = Layer(p)
                override fun newArray(n: Int) = arrayOfNulls<Layer>(n)
            }
        }
    }

    /**
     * Only count is parcelled besides the superclass state, so a frozen copy carries count but not
     * the other fields.
     */
    class Shape : Settings<Enum<*>> {
        @RevertibleField var count = 0
        @RevertibleField var scale = 1f
        /**
         * CLONE_REVERT saves a copy, so elements added after the save are gone after a revert.
         */
        @RevertibleField(strategy = CLONE_REVERT) var tags = arrayListOf("a")
        @RevertibleField(strategy = REVERTIBLE_INTERFACE) val counter = Counter()
        /**
         * With SETTINGS_LIST_REVERT the list membership and the state of each listed element are
         * both restored: the added layer disappears and the kept layer's size goes from 5 back to
         * 1.
         */
        @RevertibleField(strategy = SETTINGS_LIST_REVERT) val layers = ArrayList<Layer>()
        /**
         * Marked as not a change marker, so it is reverted but ignored by hasChanges.
         */
        @RevertibleField(isNonHasChangesMarker = true) var note = "n"
        constructor() : super()
        constructor(p: Parcel) : super(p) { count = p.readInt() }
        override fun writeToParcel(d: Parcel, f: Int) { super.writeToParcel(d, f); d.writeInt(count) }
        override fun hasNonDefaults() = false
        /**
         * Wrappers that expose the protected save, revert and dispatch calls to the tests.
         */
        fun save() = saveState()
        fun revert() = revertState()
        fun fire(event: String) = dispatchEvent(event)
        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<Shape> {
                override fun createFromParcel(p: Parcel) = Shape(p)
                override fun newArray(n: Int) = arrayOfNulls<Shape>(n)
            }
        }
    }

    class Look : ImglySettings() {
        var a by value(1)
        /**
         * Not revertible: a revert leaves the current value in place.
         */
        var fixed by value(0, revertible = false)
        /**
         * Not persistent: the slot comes back empty from a Parcel, and a revert from that state
         * keeps the current object.
         */
        var mem by value(Any(), persistent = false)
        /**
         * Still saved and reverted, but ignored by hasChanges.
         */
        var quiet by value(0, hasChangesMarker = false)
        override fun hasNonDefaults() = false
        fun save() = saveState()
        fun revert() = revertState()
    }

    /**
     * Declares no revertible field; the test expects revertState to throw a RuntimeException for
     * it.
     */
    class Plain : Settings<Enum<*>>() {
        override fun hasNonDefaults() = false
        fun revert() = revertState()
    }

    /**
     * The test expects only event names formed from the class name plus "." or "_" to be replayed
     * on revert; "ShapeC" is dispatched but not replayed.
     */
    class Heard {
        val got = ArrayList<String>()
        @OnEvent("Shape.A") fun a() { got += "A" }
        @OnEvent("Shape_B") fun b() { got += "B" }
        @OnEvent("ShapeC") fun c() { got += "C" }
        @OnEvent("Shape.STATE_REVERTED") fun reverted() { got += "R" }
    }

    private val handler = StateHandler(RuntimeEnvironment.getApplication())
    private val shape = handler.getSettingsModel(Shape::class.java)
    private val look = handler.getSettingsModel(Look::class.java)
    private val heard = Heard().also { handler.registerSettingsEventListener(it) }

    /**
     * Writes the state, rewinds the Parcel so reading starts at the first written value, and
     * rebuilds the state before recycling the Parcel.
     */
    private fun parcelled(state: Settings.SaveState): Settings.SaveState {
        val p = Parcel.obtain()
        state.writeToParcel(p, 0)
        p.setDataPosition(0)
        return Settings.SaveState(p).also { p.recycle() }
    }

    @Test
    fun saveChangeRevertRestoresFieldsAndSlots() {
        val layer = Layer()
        shape.layers.add(layer)
        shape.save()
        shape.count = 2
        shape.tags.add("b")
        shape.counter.n = 3
        layer.size = 5
        shape.layers.add(Layer())
        shape.fire("Shape.A")
        shape.revert()
        assertEquals(0, shape.count)
        assertEquals(listOf("a"), shape.tags)
        assertEquals(0, shape.counter.n)
        assertEquals(listOf(layer), shape.layers)
        assertEquals(1, layer.size)
        // "A" appears twice: once from the original dispatch and once replayed by the revert,
        // followed by the STATE_REVERTED marker.
        assertEquals(listOf("A", "A", "R"), heard.got)

        val mem = look.mem
        look.save()
        look.a = 2
        look.fixed = 3
        look.mem = Any()
        look.revert()
        assertEquals(1, look.a)
        assertEquals(3, look.fixed)
        assertSame(mem, look.mem)
    }

    @Test
    fun revertReplaysOwnEventsOnlyThenReverted_ignoredWithoutSave_throwsWithoutRevertibleField() {
        shape.save()
        shape.fire("Shape.A")
        shape.fire("Shape_B")
        shape.fire("ShapeC")
        heard.got.clear()
        shape.revert()
        // The order of the replayed events is not fixed, so only their set is checked;
        // STATE_REVERTED always comes last.
        assertEquals(setOf("A", "B"), heard.got.dropLast(1).toSet())
        assertEquals(listOf("R"), heard.got.drop(2))

        heard.got.clear()
        shape.count = 4
        // The previous revert used up the saved state, so without a new save this revert changes
        // nothing and dispatches nothing.
        shape.revert()
        assertEquals(4, shape.count)
        assertEquals(emptyList<String>(), heard.got)

        // Reverting a model with no revertible field throws.
        assertThrows(RuntimeException::class.java) { handler.getSettingsModel(Plain::class.java).revert() }
    }

    @Test
    fun hasChangesCountsOnlyComparedValues() {
        shape.saveInitState()
        look.saveInitState()
        assertFalse(shape.hasChanges())
        shape.note = "x"
        // A float change this small is expected not to count as a change.
        shape.scale = 1.00001f
        look.quiet = 9
        assertFalse(shape.hasChanges())
        assertFalse(look.hasChanges())
        shape.count = 1
        look.a = 2
        assertTrue(shape.hasChanges())
        assertTrue(look.hasChanges())
    }

    @Test
    fun saveStateParcelsToAnEqualState_nonPersistentSlotComesBackEmpty() {
        shape.layers.add(Layer())
        shape.counter.n = 2
        val state = shape.createSaveState()
        // A Parcel round trip must give a state equal to the original, including the list and
        // Revertible fields.
        assertFalse(state.nonEquals(parcelled(state)))

        val lookState = parcelled(look.createSaveState())
        assertFalse(look.createSaveState().nonEquals(lookState))
        val other = Any()
        look.a = 5
        look.mem = other
        look.revertState(lookState)
        assertEquals(1, look.a)
        // The non-persistent slot came back empty, so the revert keeps the object set just before
        // it.
        assertSame(other, look.mem)
    }

    @Test
    fun frozenCopyCarriesParcelledValuesAndIgnoresSaveAndRevert() {
        shape.count = 3
        // The frozen copy is a separate parcelled instance; count survives because Shape writes
        // it.
        val frozen = shape.getFrozenSettings<Shape>()
        assertNotSame(shape, frozen)
        assertTrue(frozen.isFrozen)
        assertEquals(3, frozen.count)

        val state = frozen.createSaveState()
        frozen.count = 4
        // Revert is ignored on a frozen copy, whether from an explicit state or after save.
        frozen.revertState(state)
        assertEquals(4, frozen.count)
        frozen.save()
        frozen.count = 5
        frozen.revert()
        assertEquals(5, frozen.count)
    }
}
