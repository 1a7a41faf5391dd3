package com.prirerex.loc

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Prun [-Dsteps=FILE]`.
 * Steps, one a line: type ID TEXT, click ID (or a shown text), longclick ID, item N, wait, show, png FILE.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    private lateinit var a: MainActivity

    @Test
    fun run() {
        Host.standIn()
        Host.install()
        a = Host.launch()
        Host.settle(a)
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: listOf("show", "png target/app.png")
        for (step in steps.map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "type" -> (view(arg.substringBefore(' ')) as TextView).text = arg.substringAfter(' ', "")
                "click" -> view(arg).performClick()
                "longclick" -> view(arg).performLongClick()
                "item" -> a.b.resultList.performItemClick(null, arg.toInt(), arg.toLong())
                "wait" -> Host.settle(a)
                "show" -> show()
                "png" -> png(File(arg))
                else -> println("  unknown step")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun dialog() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun name(v: View) = if (v.id == View.NO_ID) "-" else runCatching { a.resources.getResourceEntryName(v.id) }.getOrDefault("-")

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The shown views of the open dialog (its buttons are button1, button2, button3), then of the screen. */
    private fun shown() = listOfNotNull(dialog()?.window?.decorView, a.window.decorView).flatMap { views(it) }.filter { it.isShown }

    /** A shown view by its id, or by its text. */
    private fun view(key: String): View = shown().first { name(it) == key || (it is TextView && it.text.toString() == key) }

    private fun show() {
        for (v in shown()) if (v is TextView) println("  ${name(v)}: ${v.text}")
        a.resultAdapter.items.forEachIndexed { i, p -> println("  item $i: ${p.name} | ${p.address} | ${p.lat},${p.lon}") }
        println("  toast: " + ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(a).peekNextStartedActivity()
        println("  intent: " + (intent?.let { it.toString() + " " + it.extras?.keySet()?.associateWith { k -> it.extras!!.get(k) } }))
    }

    /** Draws the window, lets the map's tiles arrive, and draws it again into [file]. */
    private fun png(file: File) {
        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val tiles = a.map.tileProvider
        val end = System.currentTimeMillis() + 60_000
        while (tiles.tileCache.mapTileArea.any { tiles.getMapTile(it) == null } && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  wrote $file")
    }
}
