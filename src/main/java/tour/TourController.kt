/*
 * Runs a step-by-step tour over root. start adds a dimming overlay and a text card, and each step
 * highlights its anchor and repositions the card. Taps on the overlay or on tvNext call next,
 * which advances index and redraws until the last step. After the last step it removes both views
 * and runs onFinish. start must run first because the views are lateinit, and steps must be
 * non-empty since start reads steps[0].
 */
package tour

import android.app.Activity
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import util.DpConverter

class TourController(
    val activity: Activity,
    val root: ViewGroup,
    val steps: List<TourStep>,
    val onFinish: () -> Unit
) {
    /**
     * Index in steps of the step now shown; only next changes it.
     */
    var index = 0
    lateinit var dim: DimOverlay
    lateinit var card: LinearLayout
    lateinit var tvTitle: TextView
    lateinit var tvDesc: TextView
    lateinit var tvNext: TextView

    val dimens: DpConverter = DpConverter(3, this)

    fun start() {
        dim = DimOverlay(this)
        // Added before the card, so the card, added later, is drawn above the dim.
        root.addView(dim, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(activity, 16)
            }
            val pad = (dimens(18) as Number).toInt()
            setPadding(pad, pad, pad, (dimens(10) as Number).toInt())
            elevation = (dimens(12) as Number).toInt().toFloat()
        }

        tvTitle = TextView(activity).apply {
            textSize = 16f
            setTextColor(Color.BLACK)
            typeface = Typeface.DEFAULT_BOLD
        }
        tvDesc = TextView(activity).apply {
            textSize = 14f
            setTextColor(0xFF3C3C43.toInt())
            setPadding(0, (dimens(6) as Number).toInt(), 0, (dimens(12) as Number).toInt())
        }
        tvNext = TextView(activity).apply {
            text = "下一步"
            textSize = 16f
            setTextColor(0xFF007AFF.toInt())
            gravity = Gravity.END
            setPadding((dimens(8) as Number).toInt(), (dimens(4) as Number).toInt(), (dimens(4) as Number).toInt(), (dimens(8) as Number).toInt())
            setOnClickListener(TourClickListener(0, this@TourController))
        }

        card.addView(tvTitle)
        card.addView(tvDesc)
        card.addView(tvNext)
        root.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        showStep()
    }

    fun showStep() {
        val step = steps[index]
        // The anchor is looked up only now, when the step appears.
        val target = step.anchor()
        val rect = RectF()
        // A null anchor, or one with zero width because it is not laid out yet, falls back to a
        // centered square with half-size dimens(60).
        if (target != null && target.width > 0) {
            val loc = IntArray(2)
            val rootLoc = IntArray(2)
            target.getLocationInWindow(loc)
            root.getLocationInWindow(rootLoc)
            // Window location minus root's gives the offset inside root. For example, a target at
            // (100,300), root at (0,80), size 200×50 and dimens(6)=6 give rect (94,214,306,276).
            val x = (loc[0] - rootLoc[0]).toFloat()
            val y = (loc[1] - rootLoc[1]).toFloat()
            rect.set(x - (dimens(6) as Number).toFloat(), y - (dimens(6) as Number).toFloat(),
                     x + target.width + (dimens(6) as Number).toFloat(), y + target.height + (dimens(6) as Number).toFloat())
        } else {
            val cx = root.width / 2f
            val cy = root.height / 2f
            rect.set(cx - (dimens(60) as Number).toFloat(), cy - (dimens(60) as Number).toFloat(), cx + (dimens(60) as Number).toFloat(), cy + (dimens(60) as Number).toFloat())
        }
        dim.rect.set(rect)
        dim.invalidate()

        // For the second of five steps this shows "2/5", an ideographic space, then the title.
        tvTitle.text = "${index + 1}/${steps.size}\u3000${step.title}"
        tvDesc.text = step.desc
        tvNext.text = if (index == steps.size - 1) "开始使用" else "下一步"

        // Posting defers positioning until the card has laid out the new texts, so its height
        // reflects them.
        card.post(CardPositioner(this, rect, step))
    }

    fun next() {
        if (index < steps.size - 1) {
            index++
            showStep()
        } else {
            // removeView failures are swallowed so that onFinish still runs.
            runCatching { root.removeView(card) }
            runCatching { root.removeView(dim) }
            onFinish.invoke()
        }
    }
}
