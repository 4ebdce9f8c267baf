/*
 * Drives the compact player bar. In onViewCreated it gets both view models from Koin, then
 * attaches observers bound to viewLifecycleOwner that update the play button, the titles, the
 * progress bar and the cover. Clicks on the bar open live_dest, and the play and live buttons
 * first send a tracking event and then call PlayerViewModel. Both lateinit view models must be
 * assigned before the listeners and observers that use them, which is why they come first in
 * onViewCreated.
 */
package at.orf.android.player

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.analytics.core.ORFAnalytics
import at.orf.android.R
import at.orf.android.api.Resource
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentMiniPlayerBinding
import at.orf.android.models.LiveRadioInfo
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.service.media.PlayerMode
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class MiniPlayerFragment : Fragment() {

    private var _binding: FragmentMiniPlayerBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Taken from the ORFAnalytics singleton when the fragment is constructed, not per view.
     */
    private val oewaTracker =
        ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)

    /**
     * Reading this before onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: PlayerViewModel

    lateinit var liveRadioViewModel: LiveRadioViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMiniPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initClickListener and the observe calls, which all use these properties.
        viewModel = getViewModel<PlayerViewModel>()
        liveRadioViewModel = getViewModel<LiveRadioViewModel>()
        initClickListener()

        observePlayerState()
        observePlayerMode()
        observeCurrentSong()
        observeCurrentPlayerTime()
        observeLiveRadioInfo()
        // Logs the bundle string stored under this key; it shows null when nothing is playing yet.
        Timber.d("PlayerFragment CurrentBroadcast: " + viewModel.nowPlaying.value?.getString("KEY_BUNDLE_CURRENT_SONG"))
    }

    private fun initClickListener() {
        binding.miniPlayerRoot.setOnClickListener {
            findNavController().navigate(R.id.live_dest)
        }
        binding.playButton.setOnClickListener {
            // The tracking event is sent before the playback action, so it is recorded even if
            // playback does nothing.
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.playerBar())
                    .action(OewaPath.Actions.playPause())
                    .build()
            )
            viewModel.playPauseButtonPressed()
        }
        binding.mpLiveButton.setOnClickListener {
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.playerBar())
                    .action(OewaPath.Actions.live())
                    .build()
            )
            viewModel.playLiveStream()
        }
    }

    private fun observePlayerState() {
        viewModel.playerState.observe(viewLifecycleOwner) { playerState ->
            val stateName = when (playerState.state) {
                PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
                PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
                PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
                PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
                PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
                PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
                PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
                PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
                else -> "UNKNOWN_STATE"
            }
            Timber.d("PlayerFragment playerState: $stateName")
            binding.playButton.updatePlayerState(playerState)
        }
    }

    private fun observePlayerMode() {
        viewModel.currentPlayerMode.observe(viewLifecycleOwner) { playerMode ->
            binding.playButton.updatePlayerMode(playerMode)
            // In LIVE mode the live button is hidden and the live label shown. ON_DEMAND and
            // PODCAST do the reverse, using INVISIBLE so the label keeps its space.
            when (playerMode) {
                PlayerMode.LIVE -> {
                    binding.mpLiveButton.visibility = View.GONE
                    binding.mpTitleLive.visibility = View.VISIBLE
                }
                PlayerMode.ON_DEMAND, PlayerMode.PODCAST -> {
                    binding.mpLiveButton.visibility = View.VISIBLE
                    binding.mpTitleLive.visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun observeCurrentSong() {
        viewModel.currentSong.observe(viewLifecycleOwner) { currentSong ->
            var broadCastTitle: String = ""
            // The broadcast line is set only when a title exists; otherwise its earlier text and
            // visibility stay as they were.
            if (!currentSong?.broadcast?.title.isNullOrEmpty()) {
                broadCastTitle = currentSong?.broadcast?.title ?: ""
                // The mode is read once from the current value when a song arrives, so a later
                // mode change alone does not rebuild this line.
                when (viewModel.currentPlayerMode.value) {
                    PlayerMode.ON_DEMAND -> {
                        val formatter = DateTimeFormat.forPattern("yyyyMMdd")
                        // The day is an eight-digit yyyyMMdd value, shown as " • dd.MM." after the
                        // title. A day of 0 means there is no date, and no suffix is added.
                        val broadcastDay = currentSong?.broadcast?.broadcastDay.toString()
                        if (broadcastDay != "0") {
                            val broadcastDate = formatter.parseDateTime(broadcastDay)

                            broadCastTitle += " • " + broadcastDate.toString(
                                "dd.MM."
                            )
                        }
                    }
                    PlayerMode.LIVE -> {
                        // Live broadcasts get only the separator, with no date.
                        broadCastTitle += " • "
                    }
                    else -> {
                    }
                }
                binding.mpBroadcastTitle.text = broadCastTitle
                binding.mpBroadcastTitle.visibility = View.VISIBLE
            }
            if (currentSong?.interpreter.isNullOrEmpty()) {
                binding.interpret.visibility = View.GONE
            } else {
                binding.interpret.visibility = View.VISIBLE
                binding.interpret.text = currentSong?.interpreter
            }
            binding.title.text = currentSong?.title
        }
    }

    private fun observeCurrentPlayerTime() {
        viewModel.currentPlayerTime.observe(viewLifecycleOwner) { playerTimeStamp ->
            updateProgressBar(playerTimeStamp)
        }
    }

    /**
     * Sets progress as a percent of the broadcast's length. Example: start 0, end 60000 ms and
     * player time 15000 give 15000 / 60000 * 100 = 25. If the times are missing or the duration is
     * zero or less, the bar keeps its previous value and no division by zero happens.
     */
    private fun updateProgressBar(playerTimeStamp: DateTime?) {
        val currentSong = viewModel.currentSong.value
        val startMillis = currentSong?.broadcast?.startISO?.millis
        val endMillis = currentSong?.broadcast?.endISO?.millis
        if (playerTimeStamp != null && startMillis != null && endMillis != null) {
            val duration = endMillis - startMillis
            if (duration > 0) {
                val playedMillis = playerTimeStamp.millis - startMillis
                // Converting to Double before dividing keeps the fraction, which Long division
                // would cut to 0.
                val progress = (playedMillis.toDouble() / duration * 100).toInt()
                binding.progressBar.progress = progress
            }
        }
    }

    private fun observeLiveRadioInfo() {
        // Only SUCCESS with data changes the cover; loading and error states leave the current
        // image.
        liveRadioViewModel.liveRadioInfo.observe(viewLifecycleOwner) { resource: Resource<LiveRadioInfo>? ->
            if (resource != null) {
                when (resource.status) {
                    Status.SUCCESS -> {
                        if (resource.data != null) {
                            // Cross-fade is turned on so a new cover fades over the previous one
                            // instead of replacing it at once.
                            val factory =
                                DrawableCrossFadeFactory.Builder()
                                    .setCrossFadeEnabled(true)
                                    .build()

                            Glide.with(this)
                                .load(resource.data.coverImageUrl)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade(factory))
                                .into(binding.cover)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
