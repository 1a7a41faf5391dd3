package util

import tour.TourController
import tour.dp

/** dp → px with the display density of the [TourController] it is given (kind 3, the one used). */
class DpConverter(kind: Int, private val owner: TourController) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = dp(owner.activity, value as Number)
}
