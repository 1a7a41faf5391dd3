package com.prirerex.loc.license

import android.content.Context
import android.provider.Settings
import hex.ByteHexFormatter
import java.security.MessageDigest

/** A stable id of this device: SHA-256 of ANDROID_ID and the package name, as lower-case hex. */
object DeviceId {
    fun raw(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val hex = ByteHexFormatter()
        return MessageDigest.getInstance("SHA-256").digest((androidId + ":" + ctx.packageName).toByteArray())
            .joinToString("") { hex(it) as String }
    }

    fun short(ctx: Context): String = raw(ctx).take(8)
}
