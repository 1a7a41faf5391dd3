package com.prirerex.loc.data

import android.content.Context

/** The app's settings in SharedPreferences. */
object ConfigStore {
    private const val PREFS = "loc_config"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(ctx: Context): LocationConfig {
        val sp = prefs(ctx)
        return LocationConfig(sp.getString("lat", null)?.toDoubleOrNull() ?: 0.0, sp.getString("lon", null)?.toDoubleOrNull() ?: 0.0)
    }

    fun write(ctx: Context, lat: Double, lon: Double) {
        prefs(ctx).edit().putString("lat", lat.toString()).putString("lon", lon.toString()).apply()
    }

    fun amapKey(ctx: Context): String = prefs(ctx).getString("amap_key", "") ?: ""

    fun setAmapKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString("amap_key", key.trim()).apply()
    }
}
