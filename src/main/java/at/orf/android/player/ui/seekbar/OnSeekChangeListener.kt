package at.orf.android.player.ui.seekbar

/**
 * Told about the seek bar's changes: onSeeking on every change of progress (by touch or by
 * setProgress), the tracking calls when a touch starts and ends.
 */
interface OnSeekChangeListener {
    /**
     * Fires for setProgress changes too, so check seekParams.fromUser before treating a change as
     * the user's.
     */
    fun onSeeking(seekParams: SeekParams)

    fun onStartTrackingTouch(seekBar: IndicatorSeekBar)

    fun onStopTrackingTouch(seekBar: IndicatorSeekBar)
}
