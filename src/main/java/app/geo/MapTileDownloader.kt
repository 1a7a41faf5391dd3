/*
 * Fetches osmdroid map tiles through RootHttp in place of the default download path. Both
 * downloadTile overloads funnel into loadTileBitmap. It returns null for a missing URL, a failed
 * or empty download, or bytes that do not decode. Otherwise it writes the bytes to the filesystem
 * cache and wraps the bitmap for the map.
 */
package app.geo

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.prirerex.loc.net.RootHttp
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.modules.TileDownloader
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import java.io.ByteArrayInputStream

class MapTileDownloader(private val appContext: Context) : TileDownloader() {
    override fun downloadTile(tileIndex: Long, cancel: IFilesystemCache?, tileSource: OnlineTileSourceBase?): Drawable? {
        // Only this overload builds the URL from tileSource; a null source gives a null URL and
        // therefore no tile.
        val url = tileSource?.getTileURLString(tileIndex)
        return loadTileBitmap(url, tileIndex, cancel, tileSource)
    }

    override fun downloadTile(
        tileIndex: Long,
        tileZoom: Int,
        tileUrl: String,
        cancel: IFilesystemCache?,
        tileSource: OnlineTileSourceBase?,
    ): Drawable? {
        return loadTileBitmap(tileUrl, tileIndex, cancel, tileSource)
    }

    fun loadTileBitmap(
        url: String?,
        tileIndex: Long,
        cancel: IFilesystemCache?,
        tileSource: OnlineTileSourceBase?,
    ): BitmapDrawable? {
        if (url == null) return null
        val bytes = runCatching { RootHttp.getBytes(appContext, url, 20L) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return null
        // Decoding happens before saving, so a response that is not an image never reaches the
        // cache.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        if (tileSource != null && cancel != null) {
            // A failed cache write is swallowed, and the decoded tile is still returned for
            // display.
            runCatching {
                cancel.saveFile(tileSource, tileIndex, ByteArrayInputStream(bytes), null)
            }
        }
        return BitmapDrawable(appContext.resources, bitmap)
    }

}
