/*
 * Runs as a standalone process entry point. It takes a Base64-encoded URL as its only argument,
 * performs one GET and prints the response body as Base64 between marker lines on stdout, or a
 * single error line. parse is the caller-side half and recovers the body bytes from that captured
 * output.
 */
package com.prirerex.loc.net

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

/**
 * 小而纯净的 HTTP(S) GET 命令行工具，由 RootHttp 通过 app_process 启动。
 *
 * 因为只回传 stdout 文本，这里把响应体 Base64 后放进标记段。stdout 输出后 halt(0) 收尾。
 */
object HttpCli {
    private const val BODY_START = "<<<FLAB_B64>>>"
    private const val BODY_END = "<<<FLAB_END>>>"
    private const val ERR = "<<<FLAB_ERR>>>"

    @JvmStatic
    fun main(argv: Array<String>) {
        val out = System.out
        try {
            // With no argument the URL is empty, so URL() throws and the error line is printed.
            val url = String(Base64.decode(argv.getOrNull(0).orEmpty(), Base64.NO_WRAP))
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 8_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "FakeLocationLab/0.1 (root)")
                setRequestProperty("Accept", "*/*")
            }
            val code = conn.responseCode
            // A non-2xx status still prints both markers but with an empty body, which parse turns
            // into null.
            val body = if (code in 200..299) conn.inputStream.use { it.readBytes() } else ByteArray(0)
            out.println(BODY_START)
            out.println(Base64.encodeToString(body, Base64.NO_WRAP))
            out.println(BODY_END)
            conn.disconnect()
        } catch (e: Throwable) {
            // The error line has no body markers, so parse returns null for it as well.
            out.println(ERR + (e.message ?: e.javaClass.simpleName))
        }
        // halt does not flush streams, so output is flushed first. halt then ends the process at
        // once, whatever threads remain, and skips shutdown hooks.
        out.flush()
        Runtime.getRuntime().halt(0)
    }

    /** 从 app_process 的 stdout 里解析返回的响应体字节（GET）。 */
    fun parse(stdout: String?): ByteArray? {
        if (stdout == null) return null
        // Only the first occurrence of each marker is used; a missing marker, or an end marker
        // before the start marker, gives null.
        val s = stdout.indexOf(BODY_START); val e = stdout.indexOf(BODY_END)
        if (s < 0 || e < 0 || e < s) return null
        val b64 = stdout.substring(s + BODY_START.length, e).trim().replace("\n", "").replace("\r", "")
        if (b64.isEmpty()) return null
        return runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull()
    }
}
