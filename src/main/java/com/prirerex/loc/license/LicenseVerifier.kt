/*
 * Checks an offline license key of the form FL1.payload.signature and turns it into a License.
 * Both parts are decoded from URL-safe Base64. The signature is verified over the raw payload
 * bytes with the given EC public key before any payload field is read. Only then is the payload
 * parsed as JSON and checked for device binding and expiry. Each failed check returns a Fail with
 * a user-facing message, so Ok comes back only when every step has passed.
 */
package com.prirerex.loc.license

import org.json.JSONObject
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** 卡密验签（纯本地/离线）。 */
object LicenseVerifier {

    const val PREFIX = "FL1"

    sealed class Result {
        data class Ok(val license: License) : Result()
        data class Fail(val reason: String) : Result()
    }

    /**
     * Maps the URL-safe alphabet back to the standard one and restores the padding the issuer
     * dropped, e.g. "YWI" (length 3) becomes "YWI=". A length with remainder 1 gets no padding, so
     * the decoder throws and the caller reports the key as damaged.
     */
    private fun b64d(s: String): ByteArray {
        var t = s.replace('-', '+').replace('_', '/')
        t += when (t.length % 4) { 2 -> "=="; 3 -> "="; else -> "" }
        return Base64.getDecoder().decode(t)
    }

    /**
     * Strips the PEM armor and all whitespace, then reads the remaining DER as an X.509
     * SubjectPublicKeyInfo for an EC key.
     */
    private fun loadPublicKey(pem: String): PublicKey {
        val body = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s"), "")
        val der = Base64.getDecoder().decode(body)
        return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * key + 内置公钥 + 本机设备ID + 当前时间(秒) → 校验 + 解出授权。
     * 校验项：FL1 前缀、签名(SHA256withECDSA)、设备绑定(did)、过期(exp)。
     */
    fun verify(key: String, publicKeyPem: String, deviceId: String, nowSec: Long = System.currentTimeMillis() / 1000): Result {
        val s = key.trim()
        val parts = s.split(".")
        // A key with more or fewer than two dots, or another prefix, is rejected before any
        // decoding.
        if (parts.size != 3 || parts[0] != PREFIX) return Result.Fail("卡密格式不对（应为 FL1.xxx.yyy）")

        val payloadBytes = runCatching { b64d(parts[1]) }.getOrNull()
            ?: return Result.Fail("卡密内容损坏")
        val sigBytes = runCatching { b64d(parts[2]) }.getOrNull()
            ?: return Result.Fail("卡密签名损坏")

        // getOrElse with return leaves verify directly, so a bad built-in key ends with Fail and
        // is not thrown to the caller.
        val pub = runCatching { loadPublicKey(publicKeyPem) }.getOrElse { return Result.Fail("内置公钥异常：${it.message}") }

        // Any exception from the provider, such as a malformed DER signature, counts as a failed
        // signature.
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(pub); update(payloadBytes)
            }.verify(sigBytes)
        }.getOrElse { false }
        if (!ok) return Result.Fail("签名校验失败（卡密被改过或不是本产品签发）")

        val obj = runCatching { JSONObject(String(payloadBytes, Charsets.UTF_8)) }
            .getOrElse { return Result.Fail("卡密内容不是合法 JSON") }

        val did = obj.optString("did")
        if (did.isBlank()) return Result.Fail("卡密缺少设备绑定信息")
        // The comparison ignores case, so an upper-case did still matches a lower-case device id;
        // the message shows only the first 8 characters of the local id.
        if (!did.equals(deviceId, ignoreCase = true))
            return Result.Fail("此卡密绑定的是另一台设备（本机 ${deviceId.take(8)}…）")

        val exp = obj.optLong("exp", 0L)
        // A missing or zero exp means no expiry, and a key with exp equal to nowSec still passes
        // because the test is strictly greater.
        if (exp > 0 && nowSec > exp) return Result.Fail("卡密已过期")

        val feats = linkedSetOf<String>()
        // A linked set keeps the first-seen order of features and drops duplicates.
        obj.optJSONArray("feats")?.let { for (i in 0 until it.length()) feats.add(it.optString(i)) }

        // Missing fields fall back to defaults: uid is empty, kid is "k1", and an unknown tier
        // becomes FREE through Tier.of.
        val lic = License(
            uid = obj.optString("uid", ""),
            did = did,
            tier = Tier.of(obj.optString("tier")),
            feats = feats,
            issuedAt = obj.optLong("iat", 0L),
            expiresAt = exp,
            kid = obj.optString("kid", "k1")
        )
        return Result.Ok(lic)
    }
}
