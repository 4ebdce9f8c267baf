package at.orf.android.player.ui.seekbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import at.orf.android.R

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import kotlin.math.roundToInt

/**
 * Seek bar whose progress counts milliseconds from the start time. It draws the track, the part up
 * to the thumb, the live part (from now to the end) when asked, and above the thumb the time at the
 * thumb, start time plus progress, in the given format. No styleable attributes are read.
 */
class IndicatorSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Gets onSeeking on every progress change, and start and stop around each touch.
     */
    var onSeekChangeListener: OnSeekChangeListener? = null

    /**
     * A new bound clamps the current progress directly, without calling the listener.
     */
    var min: Float = 0f
        set(value) {
            field = value
            progressFloat = clamp(progressFloat)
            invalidate()
        }

    /**
     * A new bound clamps the current progress directly, without calling the listener.
     */
    var max: Float = 100f
        set(value) {
            field = value
            progressFloat = clamp(progressFloat)
            invalidate()
        }

    /**
     * Changed only through updateProgress and the bound setters, so it stays within min..max while
     * min <= max.
     */
    var progressFloat: Float = 0f
        private set

    /**
     * Rounded to the nearest whole number, e.g. 1499.6 gives 1500.
     */
    val progress: Int
        get() = progressFloat.roundToInt()

    private var startTime: DateTime? = null
    private var timeFormatter: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm")
    private var drawLiveTrack: Boolean = false

    /**
     * The track is inset by this at both ends, so the thumb is not cut off at min or max.
     */
    private val thumbRadius = dp(7f)
    private val textGap = dp(4f)

    private val trackPaint = linePaint(R.color.lightGrey)
    private val progressPaint = linePaint(R.color.colorAccent)
    private val livePaint = linePaint(R.color.red)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimaryText)
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }

    fun setTimeFormat(format: String) {
        timeFormatter = DateTimeFormat.forPattern(format)
        invalidate()
    }

    fun setStartTime(startTime: DateTime?) {
        this.startTime = startTime
        invalidate()
    }

    fun setDrawLiveTrack(drawLiveTrack: Boolean) {
        this.drawLiveTrack = drawLiveTrack
        invalidate()
    }

    /**
     * Clamped to min..max; the listener's onSeeking is called with fromUser false when it changes.
     */
    fun setProgress(progress: Float) {
        updateProgress(progress, false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textHeight = textPaint.fontMetrics.let { it.descent - it.ascent }
        // One text line, the gap, the thumb's diameter, plus padding.
        val height = paddingTop + textHeight + textGap + 2 * thumbRadius + paddingBottom
        // The width takes what the parent offers. resolveSize lets an exact height win over this
        // one.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height.roundToInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = trackLeft()
        val right = left + trackWidth()
        // The track runs through the thumb's centre, one text line and the gap below the top
        // padding.
        val trackY = paddingTop + textPaint.fontMetrics.let { it.descent - it.ascent } + textGap + thumbRadius
        // E.g. min 0, max 3600000 and progress 900000 put the thumb a quarter along the track.
        val thumbX = left + trackWidth() * fractionOf(progressFloat)

        canvas.drawLine(left, trackY, right, trackY, trackPaint)
        startTime?.let {
            if (drawLiveTrack) {
                // Starts at now minus start time, e.g. 600000 ten minutes after the start. Before
                // the start it covers the whole track, after the end nothing.
                val liveX = left + trackWidth() * fractionOf((DateTime.now().millis - it.millis).toFloat())
                canvas.drawLine(liveX, trackY, right, trackY, livePaint)
            }
        }
        // Drawn after the live part so the played part stays on top.
        canvas.drawLine(left, trackY, thumbX, trackY, progressPaint)
        canvas.drawCircle(thumbX, trackY, thumbRadius, thumbPaint)

        // The time is centred over the thumb but kept inside the view at both ends.
        val text = timeText()
        val halfText = textPaint.measureText(text) / 2
        val textX = maxOf(paddingLeft + halfText, minOf(thumbX, width - paddingRight - halfText))
        // Ascent is negative, so this baseline puts the top of the text at the top padding.
        canvas.drawText(text, textX, paddingTop - textPaint.fontMetrics.ascent, textPaint)
    }

    /**
     * A touch moves the thumb to the finger from the first contact on and reports every change
     * with fromUser true; down and up (or cancel) start and stop tracking.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disabled the touch is not consumed and the progress stays.
        if (!isEnabled) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture over during a drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                onSeekChangeListener?.onStartTrackingTouch(this)
                updateProgress(progressAt(event.x), true)
            }
            MotionEvent.ACTION_MOVE -> updateProgress(progressAt(event.x), true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // On cancel the thumb keeps the position of the last move.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    updateProgress(progressAt(event.x), true)
                }
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                onSeekChangeListener?.onStopTrackingTouch(this)
            }
        }
        // Consuming ACTION_DOWN is what brings the rest of the gesture here.
        return true
    }

    /**
     * Without a start time the progress is shown as a duration from zero (UTC), e.g. "mm:ss".
     */
    private fun timeText(): String {
        val start = startTime ?: DateTime(0L, DateTimeZone.UTC)
        // The fraction of a millisecond is dropped. With no start time, "mm:ss" and progress 90500
        // give "01:30".
        return start.plus(progressFloat.toLong()).toString(timeFormatter)
    }

    private fun updateProgress(value: Float, fromUser: Boolean) {
        val newProgress = clamp(value)
        // No repaint and no callback while the clamped value stays the same, e.g. when dragging
        // past the end.
        if (newProgress == progressFloat) {
            return
        }
        progressFloat = newProgress
        invalidate()
        onSeekChangeListener?.onSeeking(SeekParams(this, progress, progressFloat, fromUser))
    }

    /**
     * A touch left or right of the track maps to min or max. With no track width yet, the progress
     * stays.
     */
    private fun progressAt(x: Float): Float {
        val trackWidth = trackWidth()
        if (trackWidth <= 0f) {
            return progressFloat
        }
        val fraction = ((x - trackLeft()) / trackWidth).coerceIn(0f, 1f)
        // E.g. min 0, max 1000 and x a third along the track give about 333.3.
        return min + (max - min) * fraction
    }

    /**
     * Share of the range up to value, 0 for an empty or reversed range (e.g. max below min).
     */
    private fun fractionOf(value: Float): Float =
        if (max <= min) 0f else ((value - min) / (max - min)).coerceIn(0f, 1f)

    // Not coerceIn, which throws when max is below min.
    private fun clamp(value: Float): Float = maxOf(min, minOf(max, value))

    private fun trackLeft(): Float = paddingLeft + thumbRadius

    /**
     * E.g. width 300, no padding and radius 21 give 258.
     */
    private fun trackWidth(): Float = width - paddingRight - thumbRadius - trackLeft()

    private fun linePaint(colorRes: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, colorRes)
        strokeWidth = dp(3f)
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Converts dp to pixels, e.g. 3dp at density 2 is 6px.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
