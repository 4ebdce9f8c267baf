package at.orf.android.player.ui.seekbar

/**
 * The state handed to onSeeking; fromUser is true when the change came from a touch.
 */
class SeekParams(
    val seekBar: IndicatorSeekBar,
    val progress: Int,
    val progressFloat: Float,
    val fromUser: Boolean,
)
