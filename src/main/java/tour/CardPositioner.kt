/*
 * Places the tour card vertically beside a highlighted rectangle by setting the card's top margin.
 * The controller posts it to the card, so it runs after layout. It tries below the target if the
 * step asks for that, then above, then a spot near the middle.
 */
package tour

import android.graphics.RectF
import android.widget.FrameLayout

internal class CardPositioner(
    private val owner: TourController,
    private val targetRect: RectF,
    private val step: TourStep
) : Runnable {
    override fun run() {
        val card = owner.card
        val lp = (card.layoutParams as FrameLayout.LayoutParams)
        val dimens = owner.dimens
        lp.rightMargin = (dimens(16) as Number).toInt()
        lp.leftMargin = lp.rightMargin
        lp.gravity = android.view.Gravity.START
        val r = owner.root
        val spaceBelow = r.height - targetRect.bottom
        val spaceAbove = targetRect.top
        // Before the card is measured its height can be 0, so dimens(120) sets a floor that keeps
        // the space checks meaningful.
        val cardH = card.height.coerceAtLeast((dimens(120) as Number).toInt())
        val m: Int
        // Each side must fit the card plus dimens(40). For example, spaceBelow 800, cardH 300 and
        // dimens(40)=40 passes, so the card goes dimens(16) under the target.
        if (step.below && spaceBelow > cardH + (dimens(40) as Number).toInt()) {
            m = (targetRect.bottom + (dimens(16) as Number).toFloat()).toInt()
        } else if (spaceAbove > cardH + (dimens(40) as Number).toInt()) {
            // The floor of dimens(8) keeps the card from starting above the top of root.
            m = (targetRect.top - cardH - (dimens(16) as Number).toFloat()).toInt().coerceAtLeast((dimens(8) as Number).toInt())
        } else {
            // Example: height 1000, cardH 600 and dimens(16)=16 give min(500, 384)=384, which
            // keeps the card's bottom inside root.
            m = (r.height / 2).coerceAtMost(r.height - cardH - (dimens(16) as Number).toInt())
        }
        lp.topMargin = m
        card.layoutParams = lp
        card.setPadding(
            (dimens(18) as Number).toInt(), (dimens(18) as Number).toInt(),
            (dimens(18) as Number).toInt(), (dimens(10) as Number).toInt()
        )
    }
}
