/*
 * Routes a click by kind. 0 and 1 call next on the TourController given as target. Any other value
 * passes target and the view to MaterialDatePicker.toggleInputMode.
 */
package tour

import android.view.View
import com.google.android.material.datepicker.MaterialDatePicker

class TourClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            // target must be of the type cast for its kind, otherwise the click throws
            // ClassCastException.
            0 -> (target as TourController).next()
            1 -> (target as TourController).next()
            else -> MaterialDatePicker.toggleInputMode(target as MaterialDatePicker<*>, v)
        }
    }
}
