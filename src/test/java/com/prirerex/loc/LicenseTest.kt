/*
 * Checks licensing as the screen shows it. It covers the first-start trial line, a forged key and
 * a cloud activation that are both refused by toast, a trial that ends by its stored timestamps,
 * and the rules for the licence server address. LicenseVerifierTest gives the verifier malformed
 * keys directly, without Robolectric.
 */
package com.prirerex.loc

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import com.prirerex.loc.license.LicenseManager
import com.prirerex.loc.license.LicenseVerifier
import com.prirerex.loc.license.Tier
import com.prirerex.loc.net.LicenseCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the settings dialog, types [key] and presses [button]. */
    private fun activate(a: MainActivity, key: String, button: Int) {
        a.b.settingsButton.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.licenseKeyInput)!!.setText(key)
        // The neutral button checks a key offline and the negative button activates through the
        // server, going by the toasts the tests expect.
        dialog.getButton(button).performClick()
        // Waits for the activation work, so that the toast and the licence line are final before
        // they are read.
        Host.settle(a)
    }

    @Test
    fun firstStartShowsTheTrialAndAKeyIsRefused() {
        val a = Host.launch()
        val trial = a.b.licenseText.text.toString()
        // A fresh install must show a Pro trial with two days left, followed by the device.
        assertTrue(trial, trial.startsWith("专业版　试用中，剩 2 天　设备："))
        activate(a, "FL1.eyJ0aWVyIjoiZW50In0.c2lnbmF0dXJl", DialogInterface.BUTTON_NEUTRAL)
        assertEquals("签名校验失败（卡密被改过或不是本产品签发）", ShadowToast.getTextOfLatestToast())
        // A refused key must leave the licence line as it was.
        assertEquals(trial, a.b.licenseText.text.toString())
    }

    @Test
    fun cloudActivationIsRefusedByTheServer() {
        Host.standIn()
        Host.install()
        val a = Host.launch()
        activate(a, "FL-0001", DialogInterface.BUTTON_NEGATIVE)
        // The server refuses every non-blank licence with unknown_license, so no token may be
        // stored.
        assertEquals("云激活失败：unknown_license", ShadowToast.getTextOfLatestToast())
        assertEquals("", LicenseCloud.token(a))
    }

    @Test
    fun theTrialEndsAndASetBackClockDoesNotExtendIt() {
        val now = System.currentTimeMillis() / 1000
        val prefs = app.getSharedPreferences("flab_license", Context.MODE_PRIVATE)
        // first_seen is one trial length plus a minute ago, so the trial has just run out. commit
        // writes synchronously, so the new LicenseManager reads the value.
        prefs.edit().putLong("first_seen", now - LicenseManager.TRIAL_DAYS * 86400L - 60).commit()
        val ended = LicenseManager(app).state()
        assertEquals(Tier.FREE to 0, ended.tier to ended.trialDaysLeft)
        assertTrue(ended.summary().startsWith("免费版　未激活"))

        // The trial started an hour ago but was last seen three days ahead. The clock looks set
        // back, and the tier must stay FREE.
        prefs.edit().putLong("first_seen", now - 3600).putLong("last_seen", now + 3 * 86400L).commit()
        assertEquals(Tier.FREE, LicenseManager(app).state().tier)
    }

    @Test
    fun theServerAddressRules() {
        LicenseCloud.setUrl(app, "http://activation-server.example")
        // A plain http address is not taken, and the default stays.
        assertEquals(LicenseCloud.DEFAULT_URL, LicenseCloud.url(app))
        LicenseCloud.setUrl(app, " ")
        // A blank address fails before any request is made.
        assertEquals("no_server", LicenseCloud.activate(app, "FL-0001", "d").reason)
        // With the APK path set, a request is attempted. The connection to port 9 on localhost is
        // expected to fail with the reason network.
        Host.install()
        LicenseCloud.setUrl(app, "https://localhost:9")
        assertEquals("network", LicenseCloud.activate(app, "FL-0001", "d").reason)
    }
}

class LicenseVerifierTest {
    @Test
    fun refusesWhatItCannotCheck() {
        // Casts to Fail, so a key that unexpectedly verified would throw here.
        fun reason(key: String, pem: String = "") = (LicenseVerifier.verify(key, pem, "d") as LicenseVerifier.Result.Fail).reason
        assertEquals("卡密格式不对（应为 FL1.xxx.yyy）", reason("FL2.abcd.abcd"))
        // A payload or signature too short to decode is reported separately from a bad prefix. A
        // PEM with a broken body fails while the key loads.
        assertEquals("卡密内容损坏", reason("FL1.a.abcd"))
        assertEquals("卡密签名损坏", reason("FL1.abcd.a"))
        assertTrue(reason("FL1.abcd.abcd", "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----").startsWith("内置公钥异常："))
    }
}
