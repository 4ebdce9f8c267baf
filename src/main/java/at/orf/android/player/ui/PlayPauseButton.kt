/*
 * A compound play/pause control that inflates a layout with a play button, a pause button and a
 * progress bar, and shows exactly one of them for a media session playback state. Callers push the
 * state through updatePlayerState and the player mode separately through updatePlayerMode. The
 * mode call only swaps the pause button's icon and never touches visibility, so the two calls can
 * arrive in any order.
 */
package at.orf.android.player.ui

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import at.orf.android.databinding.ButtonPlaypauseBinding
import at.orf.android.service.media.PlayerMode

import com.google.android.exoplayer2.ui.R

class PlayPauseButton(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    /**
     * Inflated with attachToRoot set to true, so the layout's views become children of this
     * FrameLayout itself.
     */
    private val binding: ButtonPlaypauseBinding = ButtonPlaypauseBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    /**
     * Buffering shows only the spinner, playing shows only the pause button, and every other state
     * (paused, stopped, none, error and so on) shows only the play button.
     */
    fun updatePlayerState(playerStateCompat: PlaybackStateCompat) {
        when {
            playerStateCompat.state == PlaybackStateCompat.STATE_BUFFERING -> loading()
            playerStateCompat.state == PlaybackStateCompat.STATE_BUFFERING || playerStateCompat.state == PlaybackStateCompat.STATE_PLAYING -> playing()
            else -> stopped()
        }
    }

    /**
     * Live playback gets a stop icon instead of pause, using drawables from the ExoPlayer UI
     * resources.
     */
    fun updatePlayerMode(playerMode: PlayerMode) {
        when (playerMode) {
            PlayerMode.LIVE -> binding.btnPause.setImageResource(R.drawable.exo_icon_stop)
            PlayerMode.PODCAST, PlayerMode.ON_DEMAND -> binding.btnPause.setImageResource(R.drawable.exo_icon_pause)
        }
    }

    private fun playing() {
        binding.btnPlay.visibility = View.INVISIBLE
        binding.btnPause.visibility = View.VISIBLE
        binding.progressBar.visibility = View.INVISIBLE
    }

    private fun loading() {
        binding.btnPlay.visibility = View.INVISIBLE
        binding.btnPause.visibility = View.INVISIBLE

        binding.progressBar.visibility = View.VISIBLE
    }

    private fun stopped() {
        binding.btnPlay.visibility = View.VISIBLE
        binding.btnPause.visibility = View.INVISIBLE

        binding.progressBar.visibility = View.INVISIBLE
    }
}
