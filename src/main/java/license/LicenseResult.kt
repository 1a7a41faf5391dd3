/*
 * Holds the outcome of a license check along with a short labelled string form of it.
 */
package license

data class LicenseResult(
    val valid: Boolean,
    val reason: String,
    val token: String,
    val expiry: Long,
    val tier: String,
    val features: List<String>
) {
    /**
     * Builds a failed result from just a reason; every other field is empty or zero.
     */
    constructor(reason: String) : this(false, reason, "", 0L, "", emptyList())

    override fun toString(): String =
        "Result(ok=$valid, reason=$reason, token=$token, exp=$expiry, tier=$tier, feats=$features)"
}
