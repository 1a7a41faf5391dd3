/*
 * Wraps a no-argument callback as a click listener; every click invokes callback whatever kind
 * holds.
 */
package tour

import android.view.View

class TourActionListener(private val callback: () -> Unit, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> callback.invoke()
            else -> callback.invoke()
        }
    }
}
