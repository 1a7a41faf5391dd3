/*
 * Checks the network path beneath the app's features. Map tiles must go from osmdroid's downloader
 * module through the app's MapTileDownloader to the local server and into the file cache. A tile
 * that the server refuses yields nothing and is not cached. RootHttp needs the APK path from
 * Host.install, and HttpCli.parse returns only a base64 body framed by its start and end markers.
 */
package com.prirerex.loc

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import app.geo.MapTileDownloader
import com.prirerex.loc.net.HttpCli
import com.prirerex.loc.net.RootHttp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.osmdroid.tileprovider.modules.MapTileDownloader as OsmTileDownloader

@RunWith(RobolectricTestRunner::class)
class RootHttpTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun mapTilesComeThroughRootHttpIntoTheFileCache() {
        Host.standIn()
        Host.install()
        val provider = Host.launch().map.tileProvider as MapTileProviderBasic
        // Private osmdroid fields are read by reflection, so a renamed field breaks this test.
        val modules = field(MapTileProviderArray::class.java, "mTileProviderList", provider) as List<*>
        val module = modules.filterIsInstance<OsmTileDownloader>().single()
        assertTrue(field(OsmTileDownloader::class.java, "mTileDownloader", module) is MapTileDownloader)
        // The tile is zoom 5, x 26, y 12. Zoom 5 has 32 tiles per side, so the server accepts the
        // tile and draws a 256×256 PNG.
        val tile = MapTileIndex.getTileIndex(5, 26, 12)
        var drawable = provider.getMapTile(tile)
        val end = System.currentTimeMillis() + 60_000
        // getMapTile gives null until the background download ends. Idling the main looper
        // delivers the result, for up to 60 s.
        while (drawable == null && System.currentTimeMillis() < end) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            drawable = provider.getMapTile(tile)
        }
        val bitmap = (drawable as BitmapDrawable).bitmap
        assertEquals(256 to 256, bitmap.width to bitmap.height)
        // The tile must also have been written to the provider's cache.
        assertTrue(provider.tileWriter.exists(provider.tileSource, tile))
    }

    private fun field(owner: Class<*>, name: String, of: Any) = owner.getDeclaredField(name).apply { isAccessible = true }.get(of)

    @Test
    fun aRefusedTileGivesNothingAndIsNotCached() {
        Host.standIn()
        Host.install()
        val provider = Host.launch().map.tileProvider as MapTileProviderBasic
        val source = provider.tileSource as OnlineTileSourceBase
        // Zoom 19 lies past the server's 0–18 range, so the server answers 404.
        val outside = MapTileIndex.getTileIndex(19, 0, 0)
        assertNull(MapTileDownloader(app).downloadTile(outside, provider.tileWriter, source))
        assertFalse(provider.tileWriter.exists(source, outside))
    }

    @Test
    fun withoutAnApkRootHttpGivesNull() {
        app.applicationInfo.publicSourceDir = null
        assertNull(RootHttp.getBytes(app, "https://photon.komoot.io/api/?q=x"))
    }

    @Test
    fun parseReadsOnlyABodyBetweenTheMarkers() {
        assertNull(HttpCli.parse(null))
        // An error marker, an end marker before the start marker, and an empty body all give null.
        assertNull(HttpCli.parse("<<<FLAB_ERR>>>timeout"))
        assertNull(HttpCli.parse("<<<FLAB_END>>>\naGk=\n<<<FLAB_B64>>>"))
        assertNull(HttpCli.parse("<<<FLAB_B64>>>\n\n<<<FLAB_END>>>"))
        // Text before the start marker is skipped, and the line breaks in the body, CR LF
        // included, are dropped before decoding.
        val body = HttpCli.parse("noise\n<<<FLAB_B64>>>\naGVs\r\nbG8=\n<<<FLAB_END>>>\n")
        assertArrayEquals("hello".toByteArray(), body)
    }
}
