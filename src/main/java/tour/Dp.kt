package tour

import android.content.Context

/** [value] dp in pixels. */
fun dp(context: Context, value: Number): Float = value.toFloat() * context.resources.displayMetrics.density
