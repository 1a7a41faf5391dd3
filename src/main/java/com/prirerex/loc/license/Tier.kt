/*
 * Plan levels, each with the short code used in license payloads and a display name.
 */
package com.prirerex.loc.license

/** 套餐等级 */
enum class Tier(val code: String, val display: String) {
    FREE("free", "免费版"),
    STANDARD("std", "标准版"),
    PRO("pro", "专业版"),
    ENTERPRISE("ent", "企业版");

    companion object {
        /**
         * A null or unknown code falls back to FREE.
         */
        fun of(code: String?): Tier = values().firstOrNull { it.code == code } ?: FREE
    }
}
