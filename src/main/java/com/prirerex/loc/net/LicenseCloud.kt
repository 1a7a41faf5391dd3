/*
 * Client for the license server. The server URL and a cached token live in the private
 * SharedPreferences file "flab_cloud". activate and heartbeat build GET URLs, fetch them through
 * RootHttp and pass the reply to parse. When the reply carries a token, parse stores it with a
 * locally computed expiry, tier, license expiry and check time, which tokenValid and inGrace then
 * read.
 */
package com.prirerex.loc.net

import android.content.Context
import license.LicenseResult as Result
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 卡密云服务客户端。走 RootHttp 请求服务器；凭据(token)缓存在本地 SP，过期后有 7 天宽限。
 */
object LicenseCloud {
    private const val TAG = "FLabCloud"
    private const val PREFS = "flab_cloud"

    /** 默认卡密服务器地址。 */
    val DEFAULT_URL: String = "https://activation-server.example".ifBlank { "" }

    /** 服务器地址：已保存的优先，没有则用默认值。 */
    fun url(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("url", null) ?: DEFAULT_URL

    fun setUrl(ctx: Context, u: String) {
        val t = u.trim()
        // 只认 https（空值也可写入）；与默认相同则清掉，走默认。
        if (t.isNotBlank() && !t.startsWith("https://")) return
        // putString with null removes the key, so a URL equal to the default falls back to
        // DEFAULT_URL. A blank value is stored as an empty string, which makes url() return "" and
        // both requests answer no_server.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("url", t.takeIf { it != DEFAULT_URL }).apply()
    }

    fun token(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "") ?: ""
    /**
     * Valid only while the token is non-blank and token_exp, in epoch seconds from the device
     * clock, lies strictly in the future.
     */
    fun tokenValid(ctx: Context): Boolean = token(ctx).isNotBlank() && tokenExp(ctx) > System.currentTimeMillis() / 1000
    fun tokenExp(ctx: Context): Long = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("token_exp", 0L)

    /** 断网宽限：token 过期后 7 天内仍放行。 */
    fun inGrace(ctx: Context): Boolean {
        val exp = tokenExp(ctx); val now = System.currentTimeMillis() / 1000
        // True from any time up to 7 days (604800 s) past token_exp, including before expiry; e.g.
        // exp 1000 is in grace until now reaches 605800. A never-stored exp of 0 is never in
        // grace.
        return exp > 0 && now < exp + 7 * 86400
    }

    fun activate(ctx: Context, license: String, did: String): Result {
        val base = url(ctx).ifBlank { return Result("no_server") }
        // Only the license is URL-encoded; did goes into the query as given.
        val raw = httpGet(ctx, "$base/activate?license=${enc(license)}&did=$did")
            ?: return Result("network")
        return parse(ctx, raw)
    }

    fun heartbeat(ctx: Context, did: String): Result {
        val base = url(ctx).ifBlank { return Result("no_server") }
        // A missing token is reported with the same no_server code as a missing server URL.
        val t = token(ctx).ifBlank { return Result("no_server") }
        val raw = httpGet(ctx, "$base/heartbeat?token=${enc(t)}&did=$did")
            ?: return Result("network")
        return parse(ctx, raw)
    }

    /** 请求失败时返回 null。 */
    private fun httpGet(ctx: Context, url: String): String? {
        // Any exception from the fetch becomes null, and the caller reports network.
        val r = runCatching { RootHttp.getText(ctx, url) }
        r.exceptionOrNull()?.message
        return r.getOrNull()
    }

    private fun parse(ctx: Context, raw: String): Result {
        val o = runCatching { JSONObject(raw) }.getOrElse { return Result("bad_json") }
        // A reply without ok=true gives the server's reason, or "denied" when none is given.
        if (!o.optBoolean("ok", false)) return Result(o.optString("reason", "denied"))
        val feats = buildList { val a = o.optJSONArray("feats"); if (a != null) for (i in 0 until a.length()) add(a.optString(i)) }
        val token = o.optString("token"); val exp = o.optLong("exp", 0)
        // Nothing is cached without a token, yet the call below still returns a success result.
        if (token.isNotBlank()) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putLong("token_exp", System.currentTimeMillis() / 1000 + o.optLong("ttl", 7) * 86400)
                .putString("tier", o.optString("tier"))
                .putLong("license_exp", exp)   // 缓存授权到期时间
                .putLong("checked_at", System.currentTimeMillis() / 1000)
                .apply()
        }
        return Result(true, "", token, exp, o.optString("tier"), feats)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
