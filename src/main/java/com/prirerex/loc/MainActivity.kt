package com.prirerex.loc

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import app.geo.GeoSearch
import app.search.ExportUsageLogTask
import app.search.PoiSearchTask
import app.search.appendLocationRecord
import app.spoof.FakeEnvUtils
import com.prirerex.loc.data.ConfigStore
import com.prirerex.loc.data.Place
import com.prirerex.loc.databinding.ActivityMainBinding
import com.prirerex.loc.license.LicenseManager
import com.prirerex.loc.net.LicenseCloud
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import tour.TourActionListener
import tour.TourController
import tour.TourStep
import java.util.Locale
import org.osmdroid.tileprovider.modules.MapTileDownloader as OsmTileDownloader

/** The main screen: search, a map, the results (tap one to set the location), export and the licence line. */
class MainActivity : Activity() {
    lateinit var b: ActivityMainBinding
    lateinit var map: MapView
    lateinit var geoSearch: GeoSearch
    lateinit var resultAdapter: ResultAdapter
    var lastLat = 0.0
    var lastLon = 0.0
    val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        geoSearch = GeoSearch(applicationContext)

        map = b.map
        // Every tile goes through app.geo.MapTileDownloader (RootHttp) into osmdroid's file cache.
        map.setTileProvider(object : MapTileProviderBasic(applicationContext, AMAP_ROAD) {
            init {
                mTileProviderList.filterIsInstance<OsmTileDownloader>()
                    .forEach { it.setTileDownloader(app.geo.MapTileDownloader(applicationContext)) }
            }
        })
        val cfg = ConfigStore.read(this)
        lastLat = cfg.lat
        lastLon = cfg.lon
        val center = if (cfg.lat != 0.0) FakeEnvUtils.toGcj(cfg.lat, cfg.lon) else doubleArrayOf(39.9042, 116.4074)
        map.controller.setZoom(14.0)
        map.controller.setCenter(GeoPoint(center[0], center[1]))

        resultAdapter = ResultAdapter(this)
        b.resultList.adapter = resultAdapter
        b.resultList.setOnItemClickListener { _, _, position, _ -> setLocation(resultAdapter.items[position]) }
        b.searchButton.setOnClickListener(TourActionListener({
            scope.launch { PoiSearchTask(this@MainActivity, b.searchInput.text.toString()).run() }
        }, 0))
        b.exportButton.setOnClickListener(TourActionListener({
            scope.launch(Dispatchers.IO) { ExportUsageLogTask(this@MainActivity).run(scope) }
        }, 0))
        b.settingsButton.setOnClickListener(TourActionListener({ showSettings() }, 0))
        b.licenseText.setOnLongClickListener {
            LicenseManager(this).clear()
            toast("已清除卡密")
            refreshLicense()
            true
        }
        refreshLicense()
        scope.launch(Dispatchers.IO) { LicenseCloud.heartbeat(applicationContext, LicenseManager(applicationContext).deviceId()) }
        startTourOnce()
    }

    override fun onDestroy() {
        scope.cancel()
        map.onDetach()
        super.onDestroy()
    }

    private fun setLocation(place: Place) {
        ConfigStore.write(this, place.lat, place.lon)
        lastLat = place.lat
        lastLon = place.lon
        val gcj = FakeEnvUtils.toGcj(place.lat, place.lon)
        map.controller.setCenter(GeoPoint(gcj[0], gcj[1]))
        b.statusText.text = "已定位到：" + place.name + String.format(Locale.US, "（%.5f, %.5f）", place.lat, place.lon)
        appendLocationRecord(this, place.lat, place.lon, place.name, geoSearch.formatPlace(place), "set")
    }

    private fun refreshLicense() {
        b.licenseText.text = LicenseManager(this).state().summary()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun showSettings() {
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        val amapKey = view.findViewById<EditText>(R.id.amapKeyInput)!!.apply { setText(ConfigStore.amapKey(this@MainActivity)) }
        val licenseKey = view.findViewById<EditText>(R.id.licenseKeyInput)!!
        val server = view.findViewById<EditText>(R.id.serverInput)!!.apply { setText(LicenseCloud.url(this@MainActivity)) }
        val save = {
            ConfigStore.setAmapKey(this, amapKey.text.toString())
            LicenseCloud.setUrl(this, server.text.toString())
        }
        AlertDialog.Builder(this).setTitle("设置").setView(view)
            .setPositiveButton("保存") { _, _ -> save() }
            .setNeutralButton("激活") { _, _ ->
                save()
                toast(LicenseManager(this).activate(licenseKey.text.toString()) ?: "激活成功")
                refreshLicense()
            }
            .setNegativeButton("云激活") { _, _ ->
                save()
                val key = licenseKey.text.toString()
                scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        LicenseCloud.activate(applicationContext, key, LicenseManager(applicationContext).deviceId())
                    }
                    toast(if (r.valid) "云激活成功" else "云激活失败：" + r.reason)
                    refreshLicense()
                }
            }
            .show()
    }

    private fun startTourOnce() {
        val prefs = getSharedPreferences("tour", MODE_PRIVATE)
        if (prefs.getBoolean("done", false)) return
        val steps = listOf(
            TourStep("搜索地点", "输入地名、地址或坐标（如 39.9087,116.3975），点「搜索」", { b.searchInput }, true),
            TourStep("选择结果", "搜索结果列在这里，点一条即可定位", { if (b.resultList.isShown) b.resultList else b.map }, true),
            TourStep("导出记录", "把使用记录导出成 txt，发给客服校验", { b.exportButton }, false),
            TourStep("授权状态", "这里显示版本与剩余天数，长按可清除卡密", { b.licenseText }, true),
        )
        val tour = TourController(this, b.root, steps) { prefs.edit().putBoolean("done", true).apply() }
        b.root.post { tour.start() }
    }

    companion object {
        /** AutoNavi's road tiles (GCJ-02), as the code reads the map's centre. */
        val AMAP_ROAD = object : OnlineTileSourceBase(
            "AutoNaviRoad", 3, 18, 256, ".png",
            arrayOf("https://webrd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8"),
        ) {
            override fun getTileURLString(index: Long): String = baseUrl +
                "&x=" + MapTileIndex.getX(index) + "&y=" + MapTileIndex.getY(index) + "&z=" + MapTileIndex.getZoom(index)
        }
    }
}
