/*
 * Turns a free-text query or a typed "lat, lon" pair into a list of Place results, and turns
 * coordinates back into an address string. search picks the path: a coordinate match is returned
 * directly with a reverse-geocoded address. Otherwise AddressScorer splits out a city, and the
 * query goes to the Amap place search when ConfigStore holds a key, or to Photon with a position
 * bias. Every network call goes through httpGet, which tries a plain HttpURLConnection and then
 * RootHttp. The parsers return an empty string or list when httpGet yields null or the reply lacks
 * the expected fields.
 */
package app.geo

import android.content.Context
import app.spoof.FakeEnvUtils
import com.prirerex.loc.data.ConfigStore
import com.prirerex.loc.data.Place
import com.prirerex.loc.net.RootHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class GeoSearch(@JvmField val appContext: Context) {
    /**
     * Writes the name, then latitude and longitude to five decimals: a Place "Cafe" at 31.2, 121.5
     * gives "Cafe|31.20000,121.50000". Locale.US keeps the decimal separator a dot.
     */
    fun formatPlace(place: Place): String {
        return String.format(Locale.US, "%s|%.5f,%.5f", place.name, place.lat, place.lon)
    }

    /**
     * Typed coordinates give one place there; otherwise the query is searched on Amap when a key is
     * set, else on Photon, biased to the city that the query names or to [near].
     */
    suspend fun search(query: String, near: Pair<Double, Double>?): List<Place> {
        // The match must cover the whole query, so "31.23，121.47" yields lat 31.23 and lon 121.47,
        // while any extra words send the query down the search path. The first number is always
        // read as latitude, and the place is named by the pair itself, e.g. "31.23,121.47".
        coordinatePattern.find(query)?.let {
            val lat = it.groupValues[1].toDouble()
            val lon = it.groupValues[2].toDouble()
            return listOf(Place("$lat,$lon", reverseGeocode(lat, lon), lat, lon, "coord"))
        }
        val parsed = AddressScorer.parse(query, null)
        val key = ConfigStore.amapKey(appContext)
        // A set key sends the query to Amap with the parsed city. near is passed only as an
        // anchor, and it is dropped there whenever a city was found.
        if (key.isNotBlank()) return searchAmapPlaces(parsed.query, key, parsed.city, near)
        // A city named in the query wins over near. If AddressScorer has no center for that city,
        // the bias falls back to near. When both are null, the Photon search runs unbiased.
        val bias = parsed.city?.let { AddressScorer.cityCenter(it) } ?: near
        return searchPhotonPlaces(parsed.query, bias?.first, bias?.second)
    }

    /** Amap first when a key is set, then Nominatim (LocationLookup), off the main thread. */
    @Suppress("UNCHECKED_CAST")
    suspend fun reverseGeocode(lat: Double, lon: Double): String =
        withContext(Dispatchers.IO, LocationLookup(this, lat, lon, null) as suspend CoroutineScope.() -> String)

    fun reverseGeocodeAmap(lat: Double, lon: Double, key: String): String {
        // The location parameter is written longitude first, as $lon,$lat.
        val endpoint = "https://restapi.amap.com/v3/geocode/regeo?key=$key&location=$lon,$lat"
        val text = httpGet(endpoint) ?: return ""
        val json = JSONObject(text)
        // Only status "1" counts as success; any other status, or a missing regeocode object,
        // gives an empty address.
        if (json.optString("status") != "1") return ""
        val regeocode = json.optJSONObject("regeocode") ?: return ""
        return regeocode.optString("formatted_address").orEmpty()
    }

    fun reverseGeocodeNominatim(lat: Double, lon: Double): String {
        val endpoint =
            "https://nominatim.openstreetmap.org/reverse?format=jsonv2&accept-language=zh-CN&lat=$lat&lon=$lon"
        // A null from httpGet, meaning both transports failed, gives an empty address, and so does
        // a reply without display_name.
        val text = httpGet(endpoint) ?: return ""
        val json = JSONObject(text)
        return json.optString("display_name").orEmpty()
    }

    fun searchAmapPlaces(query: String, key: String, city: String?, anchor: Pair<Double, Double>?): List<Place> {
        val cityParam = if (city != null) {
            "&city=${URLEncoder.encode(city, "UTF-8")}&citylimit=true"
        } else {
            ""
        }
        // Without a city, results are sorted by distance from the anchor (converted to GCJ-02, lon first).
        val locationBias = if (city == null && anchor != null) {
            val gcj = FakeEnvUtils.toGcj(anchor.first, anchor.second)
            String.format(Locale.US, "&location=%.6f,%.6f&sortrule=distance", gcj[1], gcj[0])
        } else {
            ""
        }
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val endpoint =
            "https://restapi.amap.com/v3/place/text?key=$key&offset=10&page=1&extensions=base$cityParam$locationBias&keywords=$encodedQuery"
        // Requests only the first page of results. A null reply, a status other than "1" or a
        // missing pois array gives an empty list.
        val text = httpGet(endpoint) ?: return emptyList()
        val json = JSONObject(text)
        if (json.optString("status") != "1") return emptyList()
        val pois = json.optJSONArray("pois") ?: return emptyList()
        val results = ArrayList<Place>(pois.length())
        for (i in 0 until pois.length()) {
            val item = pois.getJSONObject(i)
            val location = item.optString("location")
            // location arrives as "lon,lat", e.g. "121.47,31.23", so parts[1] is latitude. A
            // malformed entry is skipped without dropping the rest of the list.
            val parts = location.split(",")
            if (parts.size != 2) continue
            val gcjLat = parts[1].toDoubleOrNull() ?: continue
            val gcjLon = parts[0].toDoubleOrNull() ?: continue
            // The pair returned by correctCoords is what gets stored, with element 0 as latitude
            // and element 1 as longitude.
            val wgs = FakeEnvUtils.correctCoords(gcjLat, gcjLon)
            val name = item.optString("name")
            // When address is blank, the province, city and district names are concatenated with
            // no separator.
            val address = item.optString("address").ifBlank {
                item.optString("pname") + item.optString("cityname") + item.optString("adname")
            }
            results.add(Place(name, address, wgs[0], wgs[1], "amap"))
        }
        return results
    }

    fun searchPhotonPlaces(query: String, lat: Double?, lon: Double?): List<Place> {
        // Bias parameters are added only when both lat and lon are known; otherwise Photon
        // searches without them.
        val biasParam = if (lat != null && lon != null) "&lat=$lat&lon=$lon" else ""
        val endpoint = "https://photon.komoot.io/api/?limit=10$biasParam&q=${URLEncoder.encode(query, "UTF-8")}"
        val text = httpGet(endpoint) ?: return emptyList()
        val json = JSONObject(text)
        val features = json.optJSONArray("features") ?: return emptyList()
        val results = ArrayList<Place>(features.length())
        for (i in 0 until features.length()) {
            val item = features.optJSONObject(i) ?: continue
            val geometry = item.optJSONObject("geometry") ?: continue
            // GeoJSON orders coordinates as [lon, lat]. A missing value reads as NaN, and the
            // feature is dropped.
            val coords = geometry.optJSONArray("coordinates") ?: continue
            if (coords.length() < 2) continue
            val lonValue = coords.optDouble(0, Double.NaN)
            val latValue = coords.optDouble(1, Double.NaN)
            if (latValue.isNaN() || lonValue.isNaN()) continue
            val props = item.optJSONObject("properties") ?: JSONObject()
            // Falls back to the street name, and a feature with neither a name nor a street is
            // skipped.
            val name = props.optString("name").ifBlank { props.optString("street") }
            if (name.isBlank()) continue
            val addressParts = listOf(
                props.optString("street"),
                props.optString("district"),
                props.optString("city"),
                props.optString("county"),
                props.optString("state"),
                props.optString("country")
            ).filter { it.isNotBlank() }
            // Blank parts are dropped and repeats removed. For example, street "Unter den Linden",
            // city "Berlin", state "Berlin" and country "Germany" give "Unter den Linden Berlin
            // Germany".
            val address = addressParts.distinct().joinToString(" ")
            val category = props.optString("osm_value")
            results.add(Place(name, address, latValue, lonValue, "photon", category))
        }
        return results
    }

    private suspend fun fetchText(url: String): String? = withContext(Dispatchers.IO) {
        httpGet(url)
    }

    // Tries a direct request first and falls back to RootHttp when it fails.
    fun httpGet(url: String): String? {
        // Declared outside runCatching so the connection is still disconnected when opening or
        // reading throws.
        var connection: HttpURLConnection? = null
        val normal = runCatching {
            val endpoint = URL(url)
            val conn = endpoint.openConnection() as HttpURLConnection
            connection = conn
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "FakeLocationLab/0.1 (Android; test)")
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            // A non-2xx status yields null here, which, like any exception caught below, leads to
            // the RootHttp fallback.
            if (code !in 200..299) return@runCatching null
            conn.inputStream.bufferedReader().use { it.readText() }
        }
            .getOrNull()
        connection?.disconnect()
        if (normal != null) return normal
        // RootHttp receives the same URL, and its result, possibly null, is returned unchanged.
        return RootHttp.getText(appContext, url)
    }
    companion object {
        // Matches a "lat, lon" pair separated by a comma, a full-width comma or whitespace.
        private val coordinatePattern = Regex("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*[,，\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$")
    }
}
