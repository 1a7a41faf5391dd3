/*
 * Formats a Number's low byte as two lowercase hex digits, e.g. 300 gives "2c".
 */
package hex

class ByteHexFormatter : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val b = (p1 as Number).toByte()
        return String.format("%02x", b)
    }
}
