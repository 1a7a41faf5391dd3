/*
 * Checks the first-start tour. It shows four steps on a card over the main screen, and its last
 * button ends the tour and stores a flag so it never shows again. A step whose anchor is missing
 * or unmeasured gets a highlight at the screen centre, cut out of a dim layer.
 */
package com.prirerex.loc

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tour.TourController
import tour.TourStep

@RunWith(RobolectricTestRunner::class)
class TourTest {
    @Test
    fun theFirstStartWalksThroughFourStepsOnce() {
        val a = Host.launch()
        // Runs the work posted to the main looper before the tour's views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.b.root
        // Child 2 of the root is the tour card, with the title as its first child and the button
        // as its third.
        val card = root.getChildAt(2) as LinearLayout
        val title = card.getChildAt(0) as TextView
        val next = card.getChildAt(2) as TextView
        assertTrue(title.text.startsWith("1/4　"))
        assertEquals("下一步", next.text)
        repeat(3) { next.performClick() }
        assertTrue(title.text.startsWith("4/4　"))
        assertEquals("开始使用", next.text)
        next.performClick()
        // Ending the tour removes its views and leaves a single child.
        assertEquals(1, root.childCount)
        assertTrue(a.getSharedPreferences("tour", Context.MODE_PRIVATE).getBoolean("done", false))

        val again = Host.launch()
        shadowOf(Looper.getMainLooper()).idle()
        // The done flag persists within the test, so a second launch shows no tour.
        assertEquals(1, again.b.root.childCount)
    }

    /**
     * Native graphics mode makes drawing into the bitmap give real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aStepWithoutAMeasuredAnchorCentresTheHighlight() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(a)
        a.setContentView(root)
        // A 400×800 root puts its centre at (200, 400).
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 400, 800)
        // One step's anchor is null, and the other's view was never measured.
        val steps = listOf(TourStep("无", "", { null }, true), TourStep("未量", "", { View(a) }, true))
        val tour = TourController(a, root, steps) {}
        tour.start()
        assertEquals(200f to 400f, tour.dim.rect.centerX() to tour.dim.rect.centerY())
        tour.next()
        assertEquals(200f to 400f, tour.dim.rect.centerX() to tour.dim.rect.centerY())
        assertTrue(tour.dim.rect.width() > 0)
        // the highlight is cut out of the dim
        val bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
        tour.dim.layout(0, 0, 400, 800)
        tour.dim.draw(Canvas(bitmap))
        // The corner keeps the dim's 0xB3 alpha, while the highlight's centre is fully clear.
        assertEquals(0xB3 to 0, Color.alpha(bitmap.getPixel(10, 10)) to Color.alpha(bitmap.getPixel(200, 400)))
    }
}
