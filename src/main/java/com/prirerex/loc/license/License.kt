/*
 * Holds a license's verified claims and answers expiry, days-left and feature queries, with all
 * timestamps in epoch seconds.
 */
package com.prirerex.loc.license

/** A verified license. [feats] are features granted on top of the tier's inherent feature set. */
data class License(
    val uid: String,
    val did: String,
    val tier: Tier,
    val feats: Set<String>,
    val issuedAt: Long,
    val expiresAt: Long,
    val kid: String = "k1",
) {
    fun isExpired(now: Long = System.currentTimeMillis() / 1000): Boolean =
        expiresAt > 0 && now > expiresAt

    /**
     * A non-positive expiresAt means no expiry, so this returns Int.MAX_VALUE; otherwise whole
     * days are floored and clamped at 0, e.g. 3 days plus 100 s left gives 3.
     */
    fun daysLeft(now: Long = System.currentTimeMillis() / 1000): Int =
        if (expiresAt <= 0) Int.MAX_VALUE else ((expiresAt - now) / 86400).toInt().coerceAtLeast(0)

    fun has(feature: String): Boolean = feature in feats
}
