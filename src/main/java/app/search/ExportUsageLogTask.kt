/*
 * Builds a usage-log export and hands it to ExportShareTask. It first logs the export event and
 * prunes old logs. It then gathers every non-blank line from the "loc-" files and puts a header
 * with a SHA-256 digest of that body in front. The text is written to a new Downloads entry
 * through MediaStore. The Ref holder carries the inserted URI out of the runCatching block, and
 * the share step runs on the main thread.
 */
package app.search

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.prirerex.loc.MainActivity
import com.prirerex.loc.license.DeviceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Collects the "loc-" log lines, prefixes them with a header carrying a SHA-256
 * digest of the body, saves the result to Downloads and then shares it on the
 * main thread.
 */
internal class ExportUsageLogTask(
	private val activity: MainActivity,
)
{
	suspend fun run( scope: CoroutineScope )
	{
		val ctx = activity
		// The export event is appended before the files are read, so it shows up in the exported
		// body.
		appendLocationRecord( ctx, ctx.lastLat, ctx.lastLon, "导出使用记录", "", "export" )
		pruneOldLogs( ctx )

		// Files are read in name order, so line order is stable; lines are trimmed and blank ones
		// dropped.
		val allLines = buildList {
			getLogsDir( ctx ).listFiles()
				?.sortedBy { it.name }
				?.forEach { file ->
					if ( file.name.startsWith( "loc-" ) )
					{
						file.readLines().forEach { raw ->
							if ( !raw.isBlank() )
							{
								add( raw.trim() )
							}
						}
					}
				}
		}

		val body   = allLines.joinToString( "\n" )
		// Only the body is hashed, without the header or a trailing newline: lines "a" and "b" are
		// hashed as "a\nb", while the written text ends in "a\nb\n".
		val digest = Base64.encodeToString(
			MessageDigest.getInstance( "SHA-256" ).digest( body.toByteArray( Charsets.UTF_8 ) ),
			Base64.NO_WRAP
		)

		// If the device ID lookup throws, the header carries "unknown".
		val dev = runCatching { DeviceId.raw( ctx ) }.getOrDefault( "unknown" )

		val header = "FLABLOG1" +
			"\n" + "dev=" + dev +
			"\n" + "count=" + allLines.size +
			"\n" + "digest=" + digest +
			"\n" + "generated=" + SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINA ).format( Date() ) +
			"\n" + "---\n"

		val text = header + body + "\n"

		val fileName  = "usage-" + System.currentTimeMillis() + ".txt"
		val uriHolder = Ref.ObjectRef< Uri? >()

		// saved is false if insert returns null or anything throws, and uriHolder is set only
		// after the write block finishes.
		val saved = runCatching {
			val cv = ContentValues().apply {
				put( MediaStore.MediaColumns.DISPLAY_NAME, fileName )
				put( MediaStore.MediaColumns.MIME_TYPE, "text/plain" )

				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
				{
					put( MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS )
				}
			}

			val uri = ctx.contentResolver.insert( MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv )

			if ( uri != null )
			{
				// A null stream skips the write, yet the entry still counts as saved and its URI
				// is kept.
				ctx.contentResolver.openOutputStream( uri )?.use { os ->
					os.write( text.toByteArray( Charsets.UTF_8 ) )
				}

				uriHolder.element = uri

				true
			}
			else
			{
				false
			}
		}.getOrDefault( false )

		// The Toasts and startActivity in ExportShareTask are UI calls, hence the switch to Main.
		withContext( Dispatchers.Main ) {
			ExportShareTask( saved, ctx, fileName, uriHolder, text ).run()
		}
	}
}
