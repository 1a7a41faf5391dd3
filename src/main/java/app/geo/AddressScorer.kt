package app.geo

/** Trims, turns full-width letters, digits and punctuation half-width, and folds white space runs. */
fun normalizeText(s: String): String = s.map {
    when (it) {
        '\u3000' -> ' '
        in '\uFF01'..'\uFF5E' -> it - 0xFEE0
        else -> it
    }
}.joinToString("").trim().replace(Regex("\\s+"), " ")

/** Splits a leading city of [CityCatalog] (after an optional 中国 and province) off a query. */
object AddressScorer {
    class Parsed(val query: String, val city: String?)

    private val lead = Regex("^(中国)?\\s*(\\S{1,7}?(省|自治区))?\\s*")

    @Suppress("UNCHECKED_CAST")
    private val cities get() = CityCatalog.cities as List<Pair<String, Pair<Double, Double>>>

    /** The catalogue's (lat, lon) of [city], or null when it is not listed. */
    fun cityCenter(city: String): Pair<Double, Double>? = cities.firstOrNull { it.first == city }?.second

    fun parse(text: String, city: String?): Parsed {
        val t = normalizeText(text)
        val rest = t.substring(lead.find(t)!!.range.last + 1)
        val found = cities.map { it.first }.firstOrNull { rest.startsWith(it) } ?: return Parsed(t, city)
        val query = rest.removePrefix(found).removePrefix("市").trim()
        return Parsed(query.ifEmpty { t }, found)
    }
}
