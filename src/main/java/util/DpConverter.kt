package util

import tour.TourController
import tour.dp

/** dp → px with the display density of the [TourController] it is given (kind 3, the one used). */
class DpConverter(kind: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = dp((target as TourController).activity, p1 as Number)
}
