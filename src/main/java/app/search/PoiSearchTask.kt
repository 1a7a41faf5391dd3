/*
 * Runs a place search for the typed query and shows the results. It reads the saved config to pick
 * the point that results are searched near, and runs geoSearch on the IO dispatcher. It then
 * refills the shared result adapter and switches between the list and the empty-state view. Views
 * are changed both before and after the IO switch, so the caller must already be on the main
 * thread.
 */
package app.search

import android.view.View
import app.geo.AddressScorer
import app.geo.normalizeText
import app.spoof.FakeEnvUtils
import com.prirerex.loc.MainActivity
import com.prirerex.loc.data.ConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a POI search on a background thread, fills the result list and updates
 * the status texts. The distance anchor is the configured lat/lon, or the map
 * centre when no location is configured.
 */
internal class PoiSearchTask(
	private val activity: MainActivity,
	private val query: String,
)
{
	suspend fun run()
	{
		activity.b.statusText.text = "搜索中…"
		val cfg = ConfigStore.read( activity )

		// Resolve anchor for distance sorting
		val anchor: Pair< Double, Double > =
			if ( cfg.lat == 0.0 || cfg.lon == 0.0 )
			{
				// Either coordinate being exactly 0.0 counts as unset, so lat 0.0 with lon 116.4
				// also falls back to the map centre. Entries 0 and 1 of correctCoords' result are
				// taken as lat and lon.
				val c = activity.map.mapCenter
				val corrected = FakeEnvUtils.correctCoords( c.latitude, c.longitude )
				Pair( corrected[0], corrected[1] )
			}
			else
			{
				Pair( cfg.lat, cfg.lon )
			}

		// Only the search itself runs off the main thread.
		val results = withContext( Dispatchers.IO ) {
			activity.geoSearch.search( query, near = anchor )
		}

		val adapter = activity.resultAdapter
		// Items are replaced rather than merged, so results from an earlier query never linger.
		adapter.items.clear()
		adapter.items.addAll( results )
		adapter.notifyDataSetChanged()

		if ( results.isEmpty() )
		{
			activity.b.resultList.visibility = View.GONE
			activity.b.emptyMessage.text =
				"没搜到「" + query + "」。\n可直接输入坐标（如 39.9087,116.3975），或配置高德 Key 提高中文 POI 命中率。"
			activity.b.emptyState.visibility = View.VISIBLE
			activity.b.statusText.text = "无结果"
		}
		else
		{
			activity.b.emptyState.visibility = View.GONE
			activity.b.resultList.visibility = View.VISIBLE

			// "已按「…」搜" note: only when the parsed query is non-blank and
			// differs from the normalized input.
			val cn = AddressScorer.parse( query, null )
			val cleaned = cn.query
			val cleanedHint =
				if ( !cleaned.isBlank() && cleaned != normalizeText( query ) )
				{
					"（已按「" + cleaned + "」搜）"
				}
				else
				{
					""
				}

			// The label depends only on whether an Amap key is non-blank, not on which provider
			// actually returned the results.
			val source = if ( !ConfigStore.amapKey( activity ).isBlank() ) "高德" else "OSM（精度受限）"
			val countLabel = results.size
			activity.b.statusText.text =
				"共 " + countLabel + " 条候选 · 来源：" + source + cleanedHint + "，点一条即可定位"
		}
	}
}
