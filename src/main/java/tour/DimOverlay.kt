/*
 * Draws a dim over the whole view with a rounded clear hole at rect and an outline around that
 * hole. It also takes every tap on itself and turns it into a call to the controller's next.
 */
package tour

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View

class DimOverlay(private val owner: TourController) : View(owner.activity) {
    /**
     * The highlight area in root's coordinates; showStep sets it and then calls invalidate.
     */
    val rect = RectF()

    private val dimPaint = Paint().apply { color = 0xB3000000.toInt() }
    private val clearPaint = Paint().apply {
        // CLEAR erases whatever it covers, which punches the hole into the dimmed layer.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        isAntiAlias = true
    }
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = 0xFF007AFF.toInt()
        // Twice the display density, so the outline is 2 density-independent units wide.
        strokeWidth = (2 * owner.activity.resources.displayMetrics.density)
        isAntiAlias = true
    }

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // Being clickable makes the overlay consume taps, so views under the dim do not get them.
        setClickable(true)
        setOnClickListener(TourClickListener(1, owner))
    }

    override fun onDraw(canvas: Canvas) {
        // Dimming and clearing inside a saved layer and then restoring cuts the highlight hole out of the dim.
        canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(0xB3000000.toInt())
        canvas.drawRoundRect(rect, (owner.dimens(14) as Number).toInt().toFloat(), (owner.dimens(14) as Number).toInt().toFloat(), clearPaint)
        canvas.restore()
        // The stroke is drawn after restore so CLEAR cannot erase it, and it traces the same
        // rounded rect.
        canvas.drawRoundRect(rect, (owner.dimens(14) as Number).toInt().toFloat(), (owner.dimens(14) as Number).toInt().toFloat(), strokePaint)
    }
}
