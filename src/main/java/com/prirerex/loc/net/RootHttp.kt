package com.prirerex.loc.net

import android.content.Context
import android.util.Base64
import app.locationhook.LocationProbe

/**
 * 远端 GET 取数：通过 shell 以 app_process 启动 HttpCli 发起请求，再从其 stdout 解析响应体。
 */
object RootHttp {
    /**
     * Fetches a URL by starting HttpCli in a separate app_process whose class path is this app's
     * APK (publicSourceDir), then parses that process's captured output. The URL is passed
     * Base64-encoded, so characters such as & and ? reach HttpCli unchanged through the command
     * line. Null is returned on any failure, including when there is no APK path.
     */
    fun getBytes(ctx: Context, url: String, timeoutSec: Long = 25): ByteArray? {
        val src = ctx.applicationInfo?.publicSourceDir ?: return null
        val b64 = Base64.encodeToString(url.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val cmd = "app_process -Djava.class.path=$src /system/bin com.prirerex.loc.net.HttpCli $b64"
        return HttpCli.parse(LocationProbe.run(cmd, timeoutSec).output)
    }

    fun getText(ctx: Context, url: String, timeoutSec: Long = 25): String? =
        getBytes(ctx, url, timeoutSec)?.toString(Charsets.UTF_8)
}
