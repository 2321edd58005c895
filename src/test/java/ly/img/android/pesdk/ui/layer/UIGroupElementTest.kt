/*
 * Tests UIGroupElement with round Handles and Bar groups that place two children at their ends.
 * Setting a group's size or position lays out its children, and moving the group lays them out
 * again. Touch lookup returns the nearest direct child within tolerance, and a nested group
 * resolves its own children. Drawing and contrast colours pass down through every level, and
 * generateID counts up by one.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.hypot
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class UIGroupElementTest {

    /** A round handle of radius 10 around its pivot. */
    class Handle : TouchableUIElement() {
        var draws = 0
        val shade get() = contrastColor

        init {
            // Centres the pivot, so the handle's position is its centre.
            relativePivot.fill(0.5f)
            setSize(20f, 20f)
        }

        /**
         * Maps the world point into the handle's 20 by 20 local space and measures from the centre
         * (10, 10) minus the radius, so any point inside the circle has distance 0.
         */
        override fun getTouchDistance(vectorPos: TransformedVector): Float {
            val local = obtainLocalToWorldTransformedVector()
            local.setDestinationPosition(vectorPos.destinationPositionX, vectorPos.destinationPositionY)
            val distance = hypot(local.sourcePositionX - 10f, local.sourcePositionY - 10f) - 10f
            local.recycle()
            return max(distance, 0f)
        }

        override fun onDraw(canvas: Canvas) {
            draws++
        }
    }

    /** Puts its first child at its left end, its second at its right end; a group child gets half the width. */
    class Bar(vararg children: TouchableUIElement) : UIGroupElement() {
        init {
            children.toList().alsoAddTo(elements)
        }

        override fun onSize(width: Float, height: Float) = elements.forEachIndexed { i, it ->
            if (it is Bar) it.setSize(width / 2, height)
            // Child i sits at worldX + (i - 0.5) * width: with x 100 and width 200, child 0 is at
            // 0 and child 1 at 200.
            it.setPosition(worldX + (i - 0.5f) * width, worldY)
        }
    }

    @Test
    fun groupLaysOutFindsDrawsAndContrastsItsChildren() {
        val (a, b, c) = List(3) { Handle() }
        val inner = Bar(b, c)
        val outer = Bar(a, inner)
        outer.setPosition(100f, 100f)
        outer.setSize(200f, 50f)
        // The inner bar at 200 is 100 wide, so its handles sit at 150 and 250.
        assertEquals(listOf(0f, 200f, 150f, 250f), listOf(a.worldX, inner.worldX, b.worldX, c.worldX))

        assertSame(a, outer.getTouchedElement(floatArrayOf(2f, 98f)))
        // The outer group returns its direct child, the inner bar, not the handle within it.
        assertSame(inner, outer.getTouchedElement(253f, 104f))
        assertSame(c, inner.getTouchedElement(253f, 104f))

        outer.setPosition(300f, 100f)
        // Moving the outer bar lays out all levels again: a at 300 - 100 and b at 400 - 50.
        assertEquals(listOf(200f, 350f), listOf(a.worldX, b.worldX))
        assertSame(b, inner.getTouchedElement(350f, 100f))

        outer.draw(Canvas())
        assertEquals(listOf(1, 1, 1), listOf(a.draws, b.draws, c.draws))
        outer.makeContrastTo(Color.WHITE)
        // Contrast to white gives black on every handle, including those in the nested bar.
        assertEquals(listOf(Color.BLACK, Color.BLACK, Color.BLACK), listOf(a.shade, b.shade, c.shade))
        outer.resetContrast()
        assertEquals(listOf(null, null, null), listOf(a.shade, b.shade, c.shade))

        val id = UIGroupElement.generateID()
        assertEquals(id + 1, UIGroupElement.generateID())
    }

    @Test
    fun touchNeedsAChildWithinToleranceAndContrastFollowsBrightness() {
        val (a, b) = List(2) { Handle() }
        val bar = Bar(a, b, Bar())
        bar.setSize(30f, 10f)
        // Both handles lie within tolerance of (5, 0): the nearer one wins; the empty group never does.
        assertSame(b, bar.getTouchedElement(5f, 0f))
        assertNull(bar.getTouchedElement(0f, 500f))
        assertNull(Bar().getTouchedElement(0f, 0f))
        // Groups without handles never count as touched, even when nested.
        assertNull(Bar(Bar()).getTouchedElement(0f, 0f))

        a.makeContrastTo(Color.BLACK)
        assertEquals(Color.WHITE, a.shade)
    }
}
