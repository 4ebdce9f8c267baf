/*
 * Runs the message form end to end against StandIn.server. The form gets its fields, a recorded
 * voice file, a picked photo and a picked video that passes through TrimVideoUploadActivity, and
 * the test then checks what the server stored. Gallery picks register a resolver for ACTION_PICK
 * and answer the started activity with a content URI whose cursor gives a file path. Other tests
 * check the form's refusals (missing email, files too large), the dialog after a server error, and
 * the trimmer refusing a part longer than allowed.
 */
package at.orf.android.legacy.message

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import at.orf.android.R
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import at.orf.android.videotrimmer.TrimVideoUploadActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class MessageToOe3Test : AppTest() {

    /** One row with the file path in the "_data" column, as the gallery's provider gives it. */
    private class PathCursor(val path: String) : BaseCursor() {
        /**
         * moveToFirst always succeeds and only the DATA column exists, at index 0, so reading that
         * column yields the path.
         */
        override fun moveToFirst() = true
        override fun getColumnIndex(columnName: String) = if (columnName == MediaStore.MediaColumns.DATA) 0 else -1
        override fun getString(columnIndex: Int) = path
        override fun close() {}
    }

    /**
     * The camera feature is off and the microphone follows the argument. Both gallery pick intents
     * resolve to one activity, and all media permissions are granted before the form opens.
     */
    private fun openForm(microphone: Boolean = false): AppDriver {
        val app = AppDriver.launch()
        val packageManager = shadowOf(app.activity.packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        packageManager.setSystemFeature(PackageManager.FEATURE_MICROPHONE, microphone)
        val gallery = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } }
        packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery)
        packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), gallery)
        shadowOf(app.activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
        )
        app.navigate(R.id.message_dest)
        return app
    }

    /** Taps the add button, and the gallery picks the file (found through the shadow content resolver). */
    private fun pick(app: AppDriver, button: Int, file: File): Intent {
        // Ties the content URI to a cursor that gives the file's path, so the form can turn the
        // picked URI into a file.
        val uri = Uri.parse("content://gallery/${file.name}")
        shadowOf(app.activity.contentResolver).setCursor(uri, PathCursor(file.path))
        app.click(button)
        // Takes the pick intent the click started, answers it with RESULT_OK and the URI, and
        // settles 200 ms for the form to handle the result.
        val pick = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        AppDriver.settle(200)
        return pick
    }

    private fun type(app: AppDriver, id: Int, text: String) = app.activity.findViewById<EditText>(id).setText(text)

    /**
     * Text of the latest dialog's message view; throws if no dialog has been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtMessage).text.toString()

    @Test
    fun messageWithVoicePhotoAndTrimmedVideoIsStoredByTheServer() {
        val app = openForm(microphone = true)
        val files = app.activity.filesDir
        type(app, R.id.edtYourMessage, "Gruss an alle")
        type(app, R.id.edtFirstname, "Anna")
        type(app, R.id.edtLastName, "Berger")
        type(app, R.id.edtEmail, "anna@example.org")
        // The shadow recorder writes nothing: the test writes the voice file between start and stop.
        app.click(R.id.btnRecord)
        File(files, "message.aac").writeBytes(byteArrayOf(1, 2, 3))
        app.click(R.id.btnRecord)
        // The photo is two bytes, and the server must later hold exactly these bytes.
        pick(app, R.id.btnGetImage, File(files, "photo.jpg").apply { writeBytes(byteArrayOf(4, 5)) })

        // The video goes through TrimVideoUploadActivity; the shadow extractor holds one track.
        val video = File(files, "clip.mp4").apply { writeBytes(ByteArray(10)) }
        // The retriever reports 60 s, and the extractor holds one video track with a single
        // three-byte sample, which the test expects back as the whole trimmed file.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createVideoFormat("video/avc", 320, 240), byteArrayOf(7, 8, 9))
        pick(app, R.id.btnGetVideo, video)
        // Picking a video starts the trimmer for a result, with the file's path as extra.
        val trimRequest = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(video.path, trimRequest.getStringExtra("extra_video_path"))
        // The trimmer is built from that intent. Done is clicked, and the test waits up to 5000 ms
        // for it to finish before reading the path it returned.
        val trim = Robolectric.buildActivity(TrimVideoUploadActivity::class.java, trimRequest).setup().get()
        shadowOf(trim).clickMenuItem(R.id.action_trim_done)
        AppDriver.settle(5000) { trim.isFinishing }
        val trimmed = File(shadowOf(trim).resultIntent.getStringExtra("request_trimmed_video_path")!!)
        assertArrayEquals(byteArrayOf(7, 8, 9), trimmed.readBytes())
        // The trimmer's result intent is handed back to the form.
        shadowOf(app.activity).receiveResult(trimRequest, Activity.RESULT_OK, shadowOf(trim).resultIntent)

        // The send must toast success. The stored folder holds one text file per field and the
        // three attachments byte for byte, with the video under the trimmed file's name.
        app.click(R.id.btnSend)
        val success = app.activity.getString(R.string.message_success_send)
        AppDriver.settle(10000) { ShadowToast.getTextOfLatestToast() == success }
        assertEquals(success, ShadowToast.getTextOfLatestToast())
        val stored = StandIn.server.messages().last()
        assertEquals("Anna|Berger|anna@example.org|Gruss an alle",
            listOf("firstName", "lastName", "email", "message").joinToString("|") { File(stored.toFile(), "$it.txt").readText() })
        assertArrayEquals(byteArrayOf(1, 2, 3), File(stored.toFile(), "message.aac").readBytes())
        assertArrayEquals(byteArrayOf(4, 5), File(stored.toFile(), "photo.jpg").readBytes())
        assertArrayEquals(byteArrayOf(7, 8, 9), File(stored.toFile(), trimmed.name).readBytes())

        // The next message carries none of the earlier files.
        type(app, R.id.edtYourMessage, "Noch ein Gruss")
        app.click(R.id.btnSend)
        // Waits for a second stored message that differs from the first.
        AppDriver.settle(10000) { StandIn.server.messages().size > 1 && StandIn.server.messages().last() != stored }
        val next = StandIn.server.messages().last().toFile()
        assertEquals("Noch ein Gruss", File(next, "message.txt").readText())
        // None of the attachments is carried into the second message.
        assertEquals(listOf(false, false, false), listOf("message.aac", "photo.jpg", trimmed.name).map { File(next, it).exists() })
    }

    @Test
    fun checksStopMissingEmailAndFilesTooLargeAndAFailedSendIsShown() {
        val app = openForm()
        type(app, R.id.edtYourMessage, "Hallo")
        type(app, R.id.edtFirstname, "Anna")
        type(app, R.id.edtLastName, "Berger")
        app.click(R.id.btnSend)
        // Without an email, the form shows the email error in the dialog.
        assertEquals(app.activity.getString(R.string.message_error_email), dialogText())

        type(app, R.id.edtEmail, "anna@example.org")
        // The server answers /message with 500, so the send-failed dialog must appear. The
        // failures are cleared afterwards.
        StandIn.server.fail("/message", 500)
        app.click(R.id.btnSend)
        val failed = app.activity.getString(R.string.message_error_send_failed)
        AppDriver.settle(10000) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txtMessage)?.text?.toString() == failed }
        StandIn.server.clearFailures()
        assertEquals(failed, dialogText())

        // Sparse files: one photo of 80000 KB is too large on its own, a second one of 50000 KB makes
        // the sum (130000 KB) larger than the 120000 KB allowed together.
        fun sparse(name: String, kb: Long) = File(app.activity.filesDir, name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(kb * 1024) } }
        // Counts the message requests so far, so the size refusals below can be shown to send
        // nothing.
        val before = StandIn.server.requests().count { it.endsWith("/message") }
        pick(app, R.id.btnGetImage, sparse("big.jpg", 80000))
        app.click(R.id.btnSend)
        assertEquals(app.activity.getString(R.string.message_error_image), dialogText())
        pick(app, R.id.btnGetImage, sparse("second.jpg", 50000))
        app.click(R.id.btnSend)
        assertEquals(app.activity.getString(R.string.message_error_totalfilesize), dialogText())
        // Neither refused send reached the server.
        assertEquals(before, StandIn.server.requests().count { it.endsWith("/message") })
    }

    @Test
    fun trimRefusesAPartLongerThanAllowed() {
        val context = RuntimeEnvironment.getApplication()
        val video = File(context.filesDir, "long.mp4").apply { writeBytes(ByteArray(10)) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        // Started directly with the video's path. No extractor track is set up, since the refusal
        // comes before any trim would run.
        val trim = Robolectric.buildActivity(TrimVideoUploadActivity::class.java,
            Intent(context, TrimVideoUploadActivity::class.java).putExtra("extra_video_path", video.path)).setup().get()
        // End at 60 s with start at 0 is 60 s, more than the 30 s of max_time_limit_in_millis.
        trim.findViewById<at.orf.android.player.ui.seekbar.IndicatorSeekBar>(R.id.video_seekbar).setProgress(60000f)
        trim.findViewById<TextView>(R.id.end_time).performClick()
        // Done on a 60 s part shows the allowed-length label as a toast and leaves the activity
        // open.
        shadowOf(trim).clickMenuItem(R.id.action_trim_done)
        AppDriver.settle(300)
        assertTrue(!trim.isFinishing)
        assertEquals(trim.getString(R.string.trim_text_allowed) + " 00:30", ShadowToast.getTextOfLatestToast())
    }
}
