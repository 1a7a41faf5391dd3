package com.prirerex.loc

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import app.search.appendLocationRecord
import app.search.getLogsDir
import app.search.pruneOldLogs
import com.prirerex.loc.license.DeviceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

/** What the host's MediaStore gives for Downloads: an id per insert and a file to write. */
class Downloads : ContentProvider() {
    var refuse = false
    val file: File = File.createTempFile("download", ".txt")

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = if (refuse) null else Uri.withAppendedPath(uri, "1")
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun exportSavesTheSignedRecordsAndSharesThem() {
        Host.standIn()
        Host.install()
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, "media")
        val a = Host.launch()
        a.b.searchInput.setText("东方明珠")
        a.b.searchButton.performClick()
        Host.settle(a)
        a.b.resultList.performItemClick(null, 0, 0)
        assertEquals(31.2397 to 121.4998, a.lastLat to a.lastLon)
        assertTrue(a.b.statusText.text.startsWith("已定位到：东方明珠"))

        a.b.exportButton.performClick()
        Host.settle(a)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals("content://media/external/downloads/1", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到「下载」：usage-"))

        val (header, rest) = downloads.file.readText().split("\n---\n")
        val body = rest.removeSuffix("\n")
        val lines = header.lines()
        val digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.toByteArray()), Base64.NO_WRAP)
        assertEquals(listOf("FLABLOG1", "dev=" + DeviceId.raw(app), "count=2", "digest=$digest"), lines.take(4))
        val records = body.lines()
        assertTrue(records[0], records[0].contains("\tset\t31.2397\t121.4998\t东方明珠\t东方明珠|31.23970,121.49980"))
        assertTrue(records[1], records[1].endsWith("\texport\t31.2397\t121.4998\t导出使用记录"))
    }

    @Test
    fun aFailedSaveShowsTheFailureAndStartsNothing() {
        Robolectric.setupContentProvider(Downloads::class.java, "media").refuse = true
        val a = Host.launch()
        a.b.exportButton.performClick()
        Host.settle(a)
        assertEquals("导出失败，请检查存储权限", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun pruningDropsOnlyOldDailyFiles() {
        val old = File(getLogsDir(app), "loc-20200101.txt").apply { writeText("old\n") }
        val other = File(getLogsDir(app), "notes.txt").apply { writeText("keep\n") }
        appendLocationRecord(app, 1.0, 2.0, "here", "", "set")
        pruneOldLogs(app)
        assertFalse(old.exists())
        assertTrue(other.exists())
        assertEquals(1, getLogsDir(app).listFiles { f -> f.name.startsWith("loc-") }!!.size)
    }
}
