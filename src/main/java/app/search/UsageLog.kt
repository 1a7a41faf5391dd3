package app.search

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Daily usage files older than this many days are pruned. */
private const val KEEP_DAYS = 30

private fun day(date: Date) = SimpleDateFormat("yyyyMMdd", Locale.US).format(date)

fun getLogsDir(ctx: Context): File = File(ctx.filesDir, "logs").apply { mkdirs() }

/** Appends one line (time, kind, lat, lon, label, extra) to today's "loc-yyyyMMdd.txt". */
fun appendLocationRecord(ctx: Context, lat: Double, lon: Double, label: String, extra: String, kind: String) {
    val now = Date()
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
    val line = listOf(time, kind, lat, lon, label, extra).joinToString("\t").replace('\n', ' ')
    File(getLogsDir(ctx), "loc-" + day(now) + ".txt").appendText(line + "\n")
}

/** Deletes the daily files older than [KEEP_DAYS]; their names sort by date. */
fun pruneOldLogs(ctx: Context) {
    val oldest = "loc-" + day(Date(System.currentTimeMillis() - KEEP_DAYS * 86_400_000L))
    getLogsDir(ctx).listFiles { f -> f.name.startsWith("loc-") && f.name < oldest }?.forEach { it.delete() }
}
