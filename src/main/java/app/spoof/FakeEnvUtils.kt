package app.spoof

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** WGS-84 ⇄ GCJ-02 (the offset datum of Chinese maps); points outside mainland China pass unchanged. */
object FakeEnvUtils {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    private fun outOfChina(lat: Double, lon: Double): Boolean =
        lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271

    /** WGS-84 → GCJ-02, as [lat, lon]. */
    @JvmStatic
    fun toGcj(lat: Double, lon: Double): DoubleArray {
        if (outOfChina(lat, lon)) return doubleArrayOf(lat, lon)
        val x = lon - 105.0
        val y = lat - 35.0
        val wave = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + wave +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + wave +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrt(magic)) * PI)
        dLon = dLon * 180.0 / (A / sqrt(magic) * cos(radLat) * PI)
        return doubleArrayOf(lat + dLat, lon + dLon)
    }

    /** GCJ-02 → WGS-84, as [lat, lon]: toGcj inverted by a few fixed-point steps (well under a metre). */
    @JvmStatic
    fun correctCoords(lat: Double, lon: Double): DoubleArray {
        var wLat = lat
        var wLon = lon
        repeat(4) {
            val g = toGcj(wLat, wLon)
            wLat += lat - g[0]
            wLon += lon - g[1]
        }
        return doubleArrayOf(wLat, wLon)
    }
}
