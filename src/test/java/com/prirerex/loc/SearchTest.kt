/*
 * Drives place search through the main screen against the local server and its places table, and
 * checks the geography rules beneath it. Without an Amap key the search goes to Photon. With a key
 * it goes to Amap, whose GCJ-02 answers must come back as WGS-84. Typed coordinates
 * reverse-geocode to one place, and no match shows the empty state. GeoRulesTest covers coordinate
 * conversion, leading-city parsing and text normalising without Robolectric.
 */
package com.prirerex.loc

import android.view.View
import app.geo.AddressScorer
import app.geo.GeoSearch
import app.geo.normalizeText
import app.spoof.FakeEnvUtils
import com.prirerex.loc.data.ConfigStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The key is 32 hex characters, the only shape the server accepts as an Amap key.
     */
    private val key = "0123456789abcdef0123456789abcdef"

    @Before
    fun setUp() {
        Host.standIn()
        // Robolectric builds a new application for each test, so the APK path must be set again
        // every time.
        Host.install()
    }

    private fun search(query: String): MainActivity {
        val a = Host.launch()
        a.b.searchInput.setText(query)
        a.b.searchButton.performClick()
        // Waits for the search work to finish before the results are read.
        Host.settle(a)
        return a
    }

    @Test
    fun searchWithoutKeyUsesPhotonInTheNamedCity() {
        // The leading 深圳市 is taken as the city and the search runs on 腾讯大厦, which the status line
        // must state.
        val a = search("深圳市 腾讯大厦")
        val first = a.resultAdapter.items.single()
        assertEquals("腾讯大厦", first.name)
        assertEquals("photon", first.source)
        assertEquals(22.5405, first.lat, 1e-9)
        assertTrue(a.b.statusText.text.toString(), a.b.statusText.text.contains("OSM") && a.b.statusText.text.contains("（已按「腾讯大厦」搜）"))
        assertEquals(View.VISIBLE, a.b.resultList.visibility)
    }

    @Test
    fun searchWithKeyUsesAmapAndGivesWgs84() {
        ConfigStore.setAmapKey(app, key)
        val first = search("东方明珠").resultAdapter.items.single()
        assertEquals("amap", first.source)
        // The server answers in GCJ-02, and 1e-5° is about 1.1 m of latitude, so the app must
        // convert the result back to WGS-84.
        assertEquals(31.2397, first.lat, 1e-5)
        assertEquals(121.4998, first.lon, 1e-5)
    }

    @Test
    fun amapSortsByDistanceFromTheSetLocationInACommaDecimalLocale() {
        ConfigStore.setAmapKey(app, key)
        ConfigStore.write(app, 22.5362, 113.9735)
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma. A location built with the default locale
        // would then not split into one lon,lat pair. The finally block restores the locale for
        // the tests that follow.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("世界之窗", search("深南大道").resultAdapter.items.first().name)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun typedCoordinatesGiveOnePlaceWithItsAddress() {
        // The full-width comma must be read as a separator.
        val place = search("39.9087，116.3975").resultAdapter.items.single()
        assertEquals("39.9087,116.3975", place.name)
        // There is no Amap key, so the address comes in Nominatim's comma-joined form.
        assertTrue(place.address, place.address.startsWith("天安门, 长安街"))
    }

    @Test
    fun noMatchShowsTheEmptyState() {
        val a = search("不存在的地方")
        assertEquals(View.GONE, a.b.resultList.visibility)
        assertEquals(View.VISIBLE, a.b.emptyState.visibility)
        assertTrue(a.b.emptyMessage.text.startsWith("没搜到「不存在的地方」"))
        assertEquals("无结果", a.b.statusText.text.toString())
    }

    @Test
    fun reverseGeocodingTriesAmapThenNominatim() = runBlocking {
        val geo = GeoSearch(app)
        // This key is not 32 hex characters, so Amap refuses it and the Nominatim form is
        // expected.
        ConfigStore.setAmapKey(app, "not-a-key")
        assertTrue(geo.reverseGeocode(31.2397, 121.4998).startsWith("东方明珠, "))
        ConfigStore.setAmapKey(app, key)
        // A valid key gives Amap's formatted_address.
        assertEquals("上海市浦东新区世纪大道1号", geo.reverseGeocode(31.2397, 121.4998))
    }

    @Test
    fun unusableAnswersGiveNoPlaces() {
        val geo = GeoSearch(app)
        // Amap refuses the key (status "0"); a POI without coordinates; a Photon feature without them
        assertEquals(emptyList<Any>(), geo.searchAmapPlaces("东方明珠", "bad", null, null))
        assertEquals(emptyList<Any>(), geo.searchAmapPlaces("前海石", key, null, null))
        assertEquals(emptyList<Any>(), geo.searchPhotonPlaces("前海石", null, null))
    }
}

class GeoRulesTest {
    @Test
    fun conversionsRoundTripInChinaAndLeaveOtherPointsAlone() {
        val gcj = FakeEnvUtils.toGcj(22.5405, 113.9345)
        // Inside China the shift must exceed 0.003°, which is roughly 330 m of latitude.
        assertTrue(hypot(gcj[0] - 22.5405, gcj[1] - 113.9345) > 0.003)
        val back = FakeEnvUtils.correctCoords(gcj[0], gcj[1])
        // Converts degrees to metres at 111,320 m per degree, with longitude scaled by cos(22.54°)
        // ≈ 0.92. The round trip must land within a metre.
        val metres = hypot(back[0] - 22.5405, (back[1] - 113.9345) * cos(Math.toRadians(22.5405))) * 111_320
        assertTrue("$metres m", metres < 1.0)
        // Paris lies outside China, so both conversions return it unchanged.
        assertEquals(listOf(48.8584, 2.2945), FakeEnvUtils.toGcj(48.8584, 2.2945).toList())
        assertEquals(listOf(48.8584, 2.2945), FakeEnvUtils.correctCoords(48.8584, 2.2945).toList())
    }

    @Test
    fun parseTakesALeadingCityOff() {
        val full = AddressScorer.parse("中国广东省深圳市 腾讯大厦", null)
        assertEquals("腾讯大厦" to "深圳", full.query to full.city)
        val bare = AddressScorer.parse("北京南站", null)
        // Even without 市, a leading city name is split off: 北京 from 北京南站.
        assertEquals("南站" to "北京", bare.query to bare.city)
        val none = AddressScorer.parse("腾讯大厦", "上海")
        assertEquals("腾讯大厦" to "上海", none.query to none.city)
        val onlyCity = AddressScorer.parse("成都市", null)
        // A query that is only a city keeps its full text as the query.
        assertEquals("成都市" to "成都", onlyCity.query to onlyCity.city)
    }

    @Test
    fun normalizeTextMakesFullWidthHalfAndFoldsSpaces() {
        // Full-width letters, digits and punctuation become ASCII, ideographic spaces and tabs
        // fold to one space, and the ends are trimmed.
        assertEquals("ABC 123, x!", normalizeText("　ＡＢＣ　 １２３，\t x！ "))
    }
}
