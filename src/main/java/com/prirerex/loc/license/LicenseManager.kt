/*
 * Decides the effective tier and feature set by reading a stored license blob (the file first,
 * then prefs), verifying it against this device's ID and a packaged public key, and otherwise
 * falling back to a trial counted from first launch. state() rebuilds everything on each call,
 * while activate() verifies a key and writes it to both stores so later state() calls find it.
 * state() calls nowSafe() before trialDaysLeft(), so the first-seen mark the trial reads is
 * recorded on the first run. Before the user unlocks, prefs are skipped and Pro is reported.
 */
package com.prirerex.loc.license

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the current license.
 *
 * Tiers = level (Free/Standard/Pro/Enterprise); features = a license can grant add-ons beyond the tier.
 * A trial period (counted from first launch) gives Pro for a while.
 */
class LicenseManager(private val ctx: Context) {

    /**
     * Snapshot of one state() call; tier is already resolved there, but features and summary()
     * recheck expiry against the current clock rather than the guarded time.
     */
    data class State(
        val tier: Tier,
        val license: License?,
        val trialDaysLeft: Int,
        val expired: Boolean,
        val deviceShort: String,
    ) {
        /** The union of every feature granted to this state. */
        val features: Set<String>
            get() {
                val lic = license
                // An expired license is kept in the state but ignored here, so the trial can still
                // supply features.
                if (lic == null || lic.isExpired()) {
                    // no valid license → trial grants Pro's features; otherwise Free baseline
                    return if (trialDaysLeft > 0) PRO_FEATURES else FREE_FEATURES
                }
                // license-granted baseline by tier, plus any license-supplied feature flags
                val base = when (lic.tier) {
                    Tier.FREE -> FREE_FEATURES
                    Tier.STANDARD -> STANDARD_FEATURES
                    Tier.PRO -> PRO_FEATURES
                    Tier.ENTERPRISE -> ENT_FEATURES
                }
                // Set union, so flags already in the baseline collapse; e.g. STANDARD plus a
                // license flag "route" gives basic, feed, shizuku and route.
                return base + lic.feats
            }

        /** Human-readable summary. */
        fun summary(): String = buildString {
            append(tier.display)
            // Branches are tried in order: live license, expired license, trial, then none; an
            // expired license shows in the text even while the trial is still giving Pro.
            if (license != null && !license.isExpired()) {
                append("　到期：").append(formatDate(license.expiresAt)).append("（剩 ").append(license.daysLeft()).append(" 天）")
            } else if (license != null && license.isExpired()) {
                append("　已过期，请续费")
            } else if (trialDaysLeft > 0) {
                append("　试用中，剩 ").append(trialDaysLeft).append(" 天")
            } else {
                append("　未激活")
            }
            append("　设备：").append(deviceShort)
        }

        private fun formatDate(ts: Long): String {
            // A non-positive timestamp means no expiry, so a fixed label is shown instead of a
            // date.
            if (ts <= 0) return "永久"
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            // Stored times are seconds, so they are scaled to milliseconds for Date.
            return sdf.format(Date(ts * 1000))
        }
    }

    /** Current state, refreshed whenever called. */
    fun state(): State {
        // Before the first unlock (Direct Boot) credential-encrypted storage is unreadable. Fail OPEN
        // to Pro so the app still works; real licensing takes over once the user unlocks. Prefs are
        // not touched here.
        if (!userUnlocked()) return State(Tier.PRO, null, TRIAL_DAYS, false, "")
        val sp = prefs()
        val now = nowSafe()

        val did = DeviceId.raw(ctx)
        // Any read error or blank content falls back to the prefs copy.
        var blob: String? = try {
            File(ctx.filesDir, "license.txt").takeIf { it.exists() }?.readText()?.trim()
        } catch (_: Throwable) { null }
        if (blob.isNullOrBlank()) blob = sp.getString(K_LICENSE, null)

        var lic: License? = null
        if (blob != null) {
            // A Fail result leaves lic null, so a bad blob is treated the same as no blob.
            val r = verify(blob, did)
            if (r is LicenseVerifier.Result.Ok) lic = r.license
        }
        val trialLeft = trialDaysLeft(now)
        val tier = when {
            // A live license decides the tier even when it is below Pro, so a Free or Standard
            // license replaces the trial's Pro.
            lic != null && !lic.isExpired(now) -> lic.tier
            trialLeft > 0 -> Tier.PRO
            else -> Tier.FREE
        }
        return State(
            tier = tier,
            license = lic,
            trialDaysLeft = trialLeft,
            expired = lic != null && lic.isExpired(now),
            deviceShort = DeviceId.short(ctx),
        )
    }

    /** Try to activate. Returns null on success, or the failure reason. */
    fun activate(key: String): String? {
        // Neither storage location can be written yet, so activation is refused.
        if (!userUnlocked()) return "系统尚未解锁，请解锁屏幕后再激活"
        val did = DeviceId.raw(ctx)
        val r = verify(key, did)
        return when (r) {
            is LicenseVerifier.Result.Ok -> {
                // The file write may fail without notice; the synchronous prefs commit still keeps
                // the trimmed key, which matches what state() reads after its own trim.
                runCatching { File(ctx.filesDir, "license.txt").writeText(key.trim()) }
                prefs().edit().putString(K_LICENSE, key.trim()).commit()
                null
            }
            is LicenseVerifier.Result.Fail -> r.reason
        }
    }

    /** Remove the license stored in prefs. */
    fun clear() {
        prefs().edit().remove(K_LICENSE).apply()
    }

    /** This device's raw ID. */
    fun deviceId(): String = DeviceId.raw(ctx)

    // ---- internals ----

    private fun prefs() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // "Has the user unlocked since boot?" — files under ce_dir (where prefs/filesDir live) are
    // Credential-Encrypted and inaccessible before the first unlock.
    private fun userUnlocked(): Boolean =
        runCatching { (ctx.getSystemService(Context.USER_SERVICE) as UserManager).isUserUnlocked }
            .getOrDefault(true)   // if we can't tell, assume unlocked

    // Current time in seconds. Records the first/last time seen and, if the clock has been set back
    // by more than a day, uses the last time seen instead. Prefs are only touched when unlocked.
    private fun nowSafe(): Long {
        val raw = System.currentTimeMillis() / 1000
        // The stored timestamps cannot be read yet, so the raw clock is returned without the
        // rollback check.
        if (!userUnlocked()) return raw
        val sp: SharedPreferences = prefs()
        var now = System.currentTimeMillis() / 1000
        // The first call ever records first-seen, which starts the trial countdown.
        if (sp.getLong(K_FIRST_SEEN, 0) == 0L) sp.edit().putLong(K_FIRST_SEEN, now).commit()
        val last = sp.getLong(K_LAST_SEEN, 0)
        // Rollback check: with last = 1,000,000 and now = 900,000, now is below 913,600, so it
        // becomes 1,000,000; setbacks of under a day pass through unchanged.
        if (last > 0 && now < last - 86400) now = last
        // last-seen only ever moves forward.
        if (now > last) sp.edit().putLong(K_LAST_SEEN, now).commit()
        return now
    }

    /**
     * nowSafe() runs again here, so one state() call may write last-seen twice.
     */
    private fun verify(blob: String, did: String): LicenseVerifier.Result =
        // any crypto/decoding hiccup maps to Fail
        runCatching { LicenseVerifier.verify(blob, publicKeyPem(), did, nowSafe()) }
            .getOrElse { LicenseVerifier.Result.Fail("校验异常：${it.message}") }

    /**
     * A non-blank override takes precedence; the resource is otherwise read in full as UTF-8 on
     * every call, and use closes the stream.
     */
    private fun publicKeyPem(): String {
        // test/debug hook (see companion)
        if (pubKeyOverride.isNotBlank()) return pubKeyOverride
        // packaged in resources; if missing the caller gets Fail, never Pro
        return ctx.resources.openRawResource(R.raw.license_pub).use { InputStreamReader(it, Charsets.UTF_8).readText() }
    }

    private fun trialDaysLeft(now: Long): Int {
        val first = prefs().getLong(K_FIRST_SEEN, 0)
        // No first-seen record yet means the full trial.
        if (first == 0L) return TRIAL_DAYS
        // Integer division floors: 1.5 days after first-seen gives used = 1 and 1 day left, and 2
        // or more days gives 0.
        val used = ((now - first) / 86400).toInt()
        return (TRIAL_DAYS - used).coerceAtLeast(0)
    }

    /**
     * These key names must stay stable, because renaming them would orphan stored licenses and
     * reset the trial.
     */
    companion object {
        private const val PREFS = "flab_license"
        private const val K_FIRST_SEEN = "first_seen"
        private const val K_LAST_SEEN = "last_seen"
        private const val K_LICENSE = "license"
        const val TRIAL_DAYS = 2

        /** Feature flags granted by the various tier levels (baseline). */
        val FREE_FEATURES = setOf("basic", "feed")
        /**
         * Each tier's set contains the one below it, so Enterprise carries all eight flags.
         */
        val STANDARD_FEATURES = FREE_FEATURES + setOf("shizuku")
        val PRO_FEATURES = STANDARD_FEATURES + setOf("hide_mock", "route", "sdk")
        val ENT_FEATURES = PRO_FEATURES + setOf("proxy", "multi")

        /** Public-key override for tests/debug (empty string = use the key in resources). */
        @Volatile
        var pubKeyOverride: String = ""
    }
}
