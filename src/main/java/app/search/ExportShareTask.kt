/*
 * Reports how a log export went and, when it worked, offers the data to other apps through a send
 * chooser. The file URI comes from a holder that the export step fills in. When that URI is null,
 * the full text goes as EXTRA_TEXT instead of as an attached stream.
 */
package app.search

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.prirerex.loc.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Shows the save-status Toast, then opens the system share sheet with the
 * exported file (or its text when no file URI is available).
 */
internal class ExportShareTask(
	private val saved: Boolean,
	private val activity: MainActivity,
	private val fileName: String,
	private val uriHolder: Ref.ObjectRef< Uri? >,
	private val text: String
)
{
	suspend fun run()
	{
		// When saving failed, only the error Toast appears and no chooser opens.
		if ( !saved )
		{
			Toast.makeText( activity, "导出失败，请检查存储权限", Toast.LENGTH_LONG ).show()

			return
		}

		Toast.makeText(
			activity,
			"已保存到「下载」：" + fileName + "（客服可校验，无法被篡改）",
			Toast.LENGTH_LONG
		).show()

		// Any exception from building or starting the chooser is swallowed, so the saved-file
		// Toast stays the only feedback.
		runCatching {
			val uri = uriHolder.element
			val share = Intent( Intent.ACTION_SEND ).apply {
				type = "text/plain"
				putExtra( Intent.EXTRA_SUBJECT, fileName )

				if ( uri != null )
				{
					putExtra( Intent.EXTRA_STREAM, uri )
					// Without this flag the receiving app could not read the content URI.
					addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
				}
				else
				{
					putExtra( Intent.EXTRA_TEXT, text )
				}
			}

			activity.startActivity( Intent.createChooser( share, "发送使用记录（txt 文件）" ) )
		}
	}
}
