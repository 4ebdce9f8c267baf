/*
 * Lets the user cut a part out of a video and hands back a new file that holds it. onCreate reads
 * the duration and a strip of frames through MediaMetadataRetriever. Tapping the start or end text
 * copies the seek bar's position, in milliseconds, into startMillis or endMillis, and showTimes
 * and isAllowed both read these fields. Done checks the part with isAllowed; if it passes,
 * trimAndFinish runs trim on the IO dispatcher, which copies the samples between start and end
 * with MediaExtractor and MediaMuxer. The new path then goes back as the activity result.
 */
package at.orf.android.videotrimmer

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.orf.android.R
import at.orf.android.databinding.ActivityTrimVideoUploadBinding
import at.orf.android.legacy.message.MessageToOe3Fragment
import at.orf.android.player.ui.seekbar.IndicatorSeekBar
import at.orf.android.player.ui.seekbar.OnSeekChangeListener
import at.orf.android.player.ui.seekbar.SeekParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer

/**
 * Started for a result with the video's path in EXTRA_VIDEO_PATH. The seek bar (or a tap on a frame
 * of the strip) picks a position; tapping the start or end text takes it as start or end. Done
 * writes the part from start to end, at most max_time_limit_in_millis long, to a new file in the
 * cache folder and returns its path in MessageToOe3Fragment.REQUEST_TRIMMED_VIDEO_PATH.
 */
class TrimVideoUploadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrimVideoUploadBinding
    private lateinit var videoPath: String
    /**
     * Read on first use, from onCreate on, when resources are available; this is the longest part
     * allowed, in milliseconds.
     */
    private val maxMillis by lazy { resources.getInteger(R.integer.max_time_limit_in_millis).toLong() }
    private var durationMillis = 0L
    /**
     * All three are in milliseconds; start and end are positions in the video, so the part's
     * length is end minus start.
     */
    private var startMillis = 0L
    private var endMillis = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrimVideoUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // The path extra is required: without it the !! throws and the activity does not open.
        videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)!!
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        // A missing duration gives 0, which leaves an empty seek bar and an end of 0 that
        // isAllowed rejects.
        durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        // Frames are taken while the retriever is still open; it is released right after.
        addFrames(retriever)
        retriever.release()
        // The first end is the whole video or the limit, whichever is shorter: a 60 s video with a
        // 30 s limit starts as 0 to 30 s, so the first selection already passes isAllowed.
        endMillis = minOf(durationMillis, maxMillis)

        binding.videoView.setVideoPath(videoPath)
        binding.playVideoButton.setOnClickListener {
            if (binding.videoView.isPlaying) binding.videoView.pause() else binding.videoView.start()
        }
        binding.videoSeekbar.setTimeFormat("mm:ss")
        // The seek bar counts in milliseconds, the same unit as startMillis and endMillis, so its
        // progress is taken over without conversion.
        binding.videoSeekbar.max = durationMillis.toFloat()
        binding.videoSeekbar.onSeekChangeListener = object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                // Dragging moves the video to the same position, so the frame on screen is the one
                // that will be taken as start or end.
                binding.videoView.seekTo(seekParams.progress)
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
        }
        // Takes the bar's current position as it stands; whether start and end are in order is
        // judged only by isAllowed.
        binding.startTime.setOnClickListener {
            startMillis = binding.videoSeekbar.progress.toLong()
            showTimes()
        }
        binding.endTime.setOnClickListener {
            endMillis = binding.videoSeekbar.progress.toLong()
            showTimes()
        }

        binding.originalTitle.text = getString(R.string.message_text_video)
        binding.originalTime.text = time(durationMillis)
        // Dividing bytes by 1048576 (2^20) gives MB with one decimal: 5,767,168 bytes shows as 5.5
        // MB.
        binding.originalSize.text = String.format("%.1f MB", File(videoPath).length() / 1048576.0)
        showTimes()
    }

    /**
     * Ten frames spread over the video; a tap moves the seek bar (and the video) to that frame.
     */
    private fun addFrames(retriever: MediaMetadataRetriever) {
        // 64 dp in pixels: with density 2, each frame is 128 px square.
        val size = (64 * resources.displayMetrics.density).toInt()
        for (i in 0 until 10) {
            // Evenly spaced from the start: a 60 s video gives frames at 0, 6, 12 and so on up to
            // 54 s. Multiplying before dividing keeps the fraction.
            val millis = durationMillis * i / 10
            val frame = ImageView(this)
            frame.layoutParams = LinearLayout.LayoutParams(size, size)
            frame.scaleType = ImageView.ScaleType.CENTER_CROP
            // getFrameAtTime takes microseconds, hence the factor 1000.
            frame.setImageBitmap(retriever.getFrameAtTime(millis * 1000))
            frame.setOnClickListener { binding.videoSeekbar.setProgress(millis.toFloat()) }
            binding.llTrimVideoScrollView.addView(frame)
        }
    }

    /**
     * The length must be positive and at most the limit, the limit itself included: with a 30 s
     * limit, 0 to 30 s passes, while 0 to 60 s and 20 to 10 s fail.
     */
    private fun isAllowed() = endMillis > startMillis && endMillis - startMillis <= maxMillis

    /**
     * Rewrites every label from the fields and colours the border by isAllowed; it runs at
     * start-up and after each change of start or end.
     */
    private fun showTimes() {
        binding.startTime.text = getString(R.string.message_dialog_trim_taken_video_start) + " " + time(startMillis)
        binding.endTime.text = getString(R.string.message_dialog_trim_taken_video_end) + " " + time(endMillis)
        binding.editedTitle.text = getString(R.string.trim_text_allowed) + " " + time(maxMillis)
        binding.editedTime.text = time(endMillis - startMillis)
        binding.editedLayout.setBackgroundResource(
            if (isAllowed()) R.drawable.layout_edit_video_border_success else R.drawable.layout_edit_video_border_error
        )
    }

    /**
     * Whole minutes and remaining seconds, cut off rather than rounded: 75,999 ms shows as 01:15.
     * Minutes don't wrap at an hour, so 3,600,000 ms shows as 60:00.
     */
    private fun time(millis: Long) = String.format("%02d:%02d", millis / 60000, millis / 1000 % 60)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_trim_video_upload_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_trim_done) {
            if (isAllowed()) {
                trimAndFinish()
            } else {
                // The refusal shows, as a toast, the allowed-length label that showTimes wrote.
                Toast.makeText(this, binding.editedTitle.text, Toast.LENGTH_SHORT).show()
            }
            // Handled either way, so this item never reaches the superclass.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun trimAndFinish() {
        binding.videoView.pause()
        // The overlay stays up until the work ends on either path below.
        binding.progressBarHolder.visibility = View.VISIBLE
        // The time in the name gives each run its own file in the cache folder.
        val target = File(cacheDir, "trimmed_${System.currentTimeMillis()}.mp4")
        // Inside lifecycleScope the work is cancelled with the activity, and the code after
        // withContext runs on the main thread, where views may be touched.
        lifecycleScope.launch {
            val trimmed = withContext(Dispatchers.IO) {
                try {
                    trim(target)
                    true
                } catch (e: Exception) {
                    false
                }
            }
            binding.progressBarHolder.visibility = View.GONE
            if (trimmed) {
                setResult(RESULT_OK, Intent().putExtra(MessageToOe3Fragment.REQUEST_TRIMMED_VIDEO_PATH, target.path))
                finish()
            } else {
                Toast.makeText(this@TrimVideoUploadActivity, R.string.error_creating_video, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Copies every track's samples from start to end, one track after the other (the extractor
     * reads the selected track), with times counted from start.
     */
    private fun trim(target: File) {
        val extractor = MediaExtractor()
        extractor.setDataSource(videoPath)
        val muxer = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // One muxer track per extractor track, in the same order, so tracks[i] is the muxer index
        // for extractor track i. All tracks are added before start().
        val tracks = (0 until extractor.trackCount).map { muxer.addTrack(extractor.getTrackFormat(it)) }
        muxer.start()
        // A 1 MiB buffer, reused for every sample and cleared before each read.
        val buffer = ByteBuffer.allocate(1024 * 1024)
        val info = MediaCodec.BufferInfo()
        for (track in tracks.indices) {
            extractor.selectTrack(track)
            // Seeking to the previous sync sample makes the copy begin on a key frame at or before
            // start, so the first samples may lie somewhat before start.
            extractor.seekTo(startMillis * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the track. A sample after end is not written,
                // but one exactly at end is.
                if (size < 0 || extractor.sampleTime > endMillis * 1000) break
                // Times are shifted so that the part begins at 0. Samples from before start get 0:
                // with start at 10 s, a sample at 8 s is written at 0.
                info.set(0, size, maxOf(0L, extractor.sampleTime - startMillis * 1000), extractor.sampleFlags)
                muxer.writeSampleData(tracks[track], buffer, info)
                extractor.advance()
            }
            // Unselected so that the next track is read on its own.
            extractor.unselectTrack(track)
        }
        // stop finishes the file before release; the result only points to the file after this
        // returns.
        muxer.stop()
        muxer.release()
        extractor.release()
    }

    companion object {
        const val EXTRA_VIDEO_PATH = "extra_video_path"
    }
}
