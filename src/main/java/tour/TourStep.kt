/*
 * Describes one tour step. anchor is called each time the step is shown, and below asks for the
 * card to sit under the target.
 */
package tour

import android.view.View

data class TourStep(
    val title: String,
    val desc: String,
    val anchor: () -> View?,
    val below: Boolean
) {
    override fun toString(): String =
        "Step(title=$title, desc=$desc, anchor=$anchor, below=$below)"
}
