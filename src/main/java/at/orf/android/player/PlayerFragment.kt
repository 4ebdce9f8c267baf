/*
 * Shows the radio player screen by feeding playback state, player mode, current song, player time
 * and live radio info from three view models into the inflated layout. onViewCreated registers one
 * observer per source, and each observer updates its own controls; the current-song observer also
 * rebuilds the item list, scrolls it, reloads the image and limits the title lines. The seek bar
 * works in milliseconds since the broadcast start: initSeekBar sets startMillis and endMillis, and
 * both updateProgressBar and the touch listener read them. seekingInProgress blocks progress
 * updates while the user drags. setImage uses the song's item image, or else the cover URL stored
 * by the live radio observer.
 */
package at.orf.android.player

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import at.orf.analytics.core.ORFAnalytics
import at.orf.android.R
import at.orf.android.alarm.ui.AlarmViewModel
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentPlayerBinding
import at.orf.android.models.CurrentSong
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.player.ui.PlayerItemAdapter
import at.orf.android.player.ui.seekbar.IndicatorSeekBar
import at.orf.android.player.ui.seekbar.OnSeekChangeListener
import at.orf.android.player.ui.seekbar.SeekParams
import at.orf.android.service.media.PlayerMode
import at.orf.toolbox.android.applyEdgeToEdgeTopPadding

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

import org.joda.time.DateTime
import org.koin.androidx.viewmodel.ext.android.getViewModel

import timber.log.Timber

class PlayerFragment : Fragment() {

    /**
     * Holds the binding only from onCreateView until onDestroyView; the binding getter throws
     * outside that window, so any callback that uses it must run while the view exists.
     */
    private var _binding: FragmentPlayerBinding? = null
    private val binding get() = _binding!!

    /**
     * Broadcast start and end in epoch milliseconds; both stay 0 until initSeekBar finds a
     * broadcast, and they are not reset when a song arrives without one.
     */
    private var startMillis: Long = 0
    private var endMillis: Long = 0
    private var currentSong: CurrentSong? = null
    /**
     * True from the start of a drag until a seek is issued or the player mode changes; while it is
     * true, updateProgressBar leaves the thumb where the user put it.
     */
    private var seekingInProgress: Boolean = false

    /**
     * Fallback cover from the live radio info, used by setImage when the current song has no item
     * image.
     */
    private var coverImageUrl: String? = null

    lateinit var viewModel: PlayerViewModel
    lateinit var alarmViewModel: AlarmViewModel
    lateinit var liveRadioViewModel: LiveRadioViewModel

    private val oewaTracker = ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view models must be assigned before the observers and initSeekBar run, because those
        // dereference the lateinit fields.
        viewModel = getViewModel<PlayerViewModel>()
        alarmViewModel = getViewModel<AlarmViewModel>()
        liveRadioViewModel = getViewModel<LiveRadioViewModel>()
        initClickListener()
        observePlayerState()
        observePlayerMode()
        observeCurrentSong()
        observeCurrentPlayerTime()
        observeLiveRadioInfo()
        // Runs after the observers are registered and reads currentSong.value directly; if no
        // broadcast is known yet, the seek bar is set up later when a forced song arrives.
        initSeekBar()

        supportEdgeToEdge()
    }

    fun supportEdgeToEdge() {
        binding.root.applyEdgeToEdgeTopPadding()
    }

    private fun initClickListener() {
        binding.playPauseButton.setOnClickListener {
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.player())
                    .action(OewaPath.Actions.playPause())
                    .build()
            )
            viewModel.playPauseButtonPressed()
        }
        binding.liveButton.setOnClickListener {
            oewaTracker.trackCategory(
                OewaPath.Builder()
                    .category(OewaPath.Categories.player())
                    .action(OewaPath.Actions.live())
                    .build()
            )
            viewModel.playLiveStream()
        }
        // The fast buttons pass 60 and the normal ones 10, in whatever unit the view model's
        // rewind and forward use.
        binding.fastRewindButton.setOnClickListener { viewModel.rewind(60) }
        binding.rewindButton.setOnClickListener { viewModel.rewind(10) }
        binding.forwardButton.setOnClickListener { viewModel.forward(10) }
        binding.fastForwardButton.setOnClickListener { viewModel.forward(60) }
    }

    private fun observePlayerState() {
        // Logs a readable name for the numeric PlaybackStateCompat state, but the button always
        // receives the whole state object.
        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            Timber.d("PlayerFragment playerState: ${when (state.state) {
                PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
                PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
                PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
                PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
                PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
                PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
                PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
                PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
                else -> "UNKNOWN_STATE"
            }}")
            binding.playPauseButton.updatePlayerState(state)
        }
    }

    private fun observePlayerMode() {
        viewModel.currentPlayerMode.observe(viewLifecycleOwner) { playerMode ->
            seekingInProgress = false
            binding.playPauseButton.updatePlayerMode(playerMode)
            // In live mode the skip buttons become INVISIBLE so they keep their layout space,
            // while the live button, times and seek bar become GONE and collapse.
            when (playerMode) {
                PlayerMode.LIVE -> {
                    binding.liveButton.visibility = View.GONE
                    binding.fastRewindButton.visibility = View.INVISIBLE
                    binding.rewindButton.visibility = View.INVISIBLE
                    binding.forwardButton.visibility = View.INVISIBLE
                    binding.fastForwardButton.visibility = View.INVISIBLE
                    binding.startTime.visibility = View.GONE
                    binding.endTime.visibility = View.GONE
                    binding.seekBar.visibility = View.GONE
                }
                PlayerMode.ON_DEMAND, PlayerMode.PODCAST -> {
                    binding.liveButton.visibility = View.VISIBLE
                    binding.fastRewindButton.visibility = View.VISIBLE
                    binding.rewindButton.visibility = View.VISIBLE
                    binding.forwardButton.visibility = View.VISIBLE
                    binding.fastForwardButton.visibility = View.VISIBLE
                    binding.startTime.visibility = View.VISIBLE
                    binding.endTime.visibility = View.VISIBLE
                    binding.seekBar.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun observeCurrentSong() {
        viewModel.currentSong.observe(viewLifecycleOwner) {
            currentSong = it
            // Outside live mode, the seek bar is rebuilt only for songs flagged forced; other
            // updates keep the current bounds and listener.
            if (viewModel.currentPlayerMode.value != PlayerMode.LIVE) {
                if (it != null && it.forced) {
                    initSeekBar()
                }
            }
            val broadcast = it?.broadcast
            broadcast?.title?.let {
                // For example, title "Morgen" with niceTimeISO on 5 March gives "Morgen · 05.03.".
                binding.broadcastCoverTitle.text =
                    "${broadcast.title} \u00B7 ${broadcast.niceTimeISO?.toString("dd.MM.")}"
            }
            if (it?.interpreter.isNullOrEmpty()) {
                binding.interpret.visibility = View.GONE
            } else {
                binding.interpret.visibility = View.VISIBLE
                binding.interpret.text = it?.interpreter
            }
            // Set even when null, which clears the previous title.
            binding.title.text = it?.title

            broadcast?.items?.let {
                // A new adapter is built on every song update that has items.
                updatePlayerItemAdapter(it)
            }
            scrollToItem(it)
            setImage()
            setMaxLinesForTitle()
        }
    }

    private fun setImage() {
        val factory = DrawableCrossFadeFactory.Builder()
            .setCrossFadeEnabled(true)
            .build()

        // An empty or null item image falls back to the live radio cover, so a song without its
        // own artwork still shows the station image.
        val imageUrl = if (currentSong?.itemImageUrl.isNullOrEmpty()) {
            coverImageUrl
        } else {
            currentSong?.itemImageUrl
        }

        // Glide ties the request to this fragment's lifecycle; with cross-fade enabled, the
        // previous image fades out while the new one fades in.
        Glide.with(this)
            .load(imageUrl)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade(factory))
            .into(binding.image)
    }

    /**
     * Marks isPlaying on every list item, true only where the id equals the current item's
     * non-null id; if several match, the last one sets the position.
     */
    private fun scrollToItem(currentSong: CurrentSong?) {
        currentSong?.let {
            var selectedPos = 0
            var selectedItem: BroadcastItem? = null

            it.broadcast?.items?.let { list ->
                for (current in list) {
                    val isCurrent = it.item?.id != null && current.id == it.item?.id
                    if (isCurrent) {
                        selectedItem = current
                        selectedPos = list.indexOf(current)
                    }
                    current.isPlaying = isCurrent
                }
            }

            // Scrolls only while the user is not touching the list, so an update never fights a
            // manual scroll.
            if (binding.recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                if (selectedItem == null) {
                    // When no id matched, scrolls to the item nearest before the current item's
                    // start time, or to position 0 if the broadcast gives none.
                    selectedPos = it.broadcast?.let { broadcast ->
                        broadcast.getNearestPreviousBroadcastItem(
                            it.item?.startISO
                        )
                    } ?: 0
                }
                binding.recyclerView.scrollToPosition(selectedPos)
            }
        }
    }

    /**
     * Once the title is laid out, limits it to the number of lines that fit its height,
     * allowing one extra line when fewer than three fit.
     */
    private fun setMaxLinesForTitle() {
        binding.title.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.title?.let {
                        // For example, height 300 px and lineHeight 60 px give 5 lines; height 100
                        // px gives 1, raised to 2 by the rule below.
                        var maxLines = it.height / it.lineHeight
                        if (maxLines < 3) {
                            maxLines += 1
                        }
                        binding.title.maxLines = maxLines
                        // The listener removes itself after its first pass, since one is added on
                        // every song update.
                        binding.title.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
    }

    private fun observeCurrentPlayerTime() {
        viewModel.currentPlayerTime.observe(viewLifecycleOwner) { time ->
            updateProgressBar(time)
        }
    }

    private fun updatePlayerItemAdapter(items: List<BroadcastItem>) {
        val adapter = PlayerItemAdapter(items) {
            // An item is playable only if it started at least two minutes ago (a null start counts
            // as started), is on demand, and has one of the listed types; an item that started one
            // minute ago is refused.
            var isPlayable = it.startISO?.isBefore(DateTime().minusMinutes(2)) ?: true
            isPlayable = isPlayable && it.isOnDemand
            isPlayable = isPlayable && it.type in listOf(
                ItemType.BP.id,
                ItemType.CONTRIBUTION.id,
                ItemType.PR.id,
                ItemType.NEWS.id,
                ItemType.NEWS_EASY.id,
                ItemType.WEATHER.id,
                ItemType.TRAFFIC.id,
                ItemType.SPORT.id,
                ItemType.DJ.id,
                ItemType.COMEDY.id
            )
            if (isPlayable) {
                viewModel.playItem(it)
                it.programKey?.let { programKey ->
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.player())
                            .action(OewaPath.Actions.timelineSelectItem(programKey))
                            .build()
                    )
                }
            } else if (it.type == ItemType.MUSIC.id) {
                view?.context?.let { context ->
                    viewModel.showMusicPopup(
                        context = context,
                        showAlways = false,
                        text = R.string.music_popup_text
                    )
                }
            }
        }
        // Without this check, each song update would stack one more divider on the list.
        if (binding.recyclerView.itemDecorationCount == 0) {
            context?.let {
                val divider = DividerItemDecoration(it, DividerItemDecoration.VERTICAL)
                ContextCompat.getDrawable(it, R.drawable.player_item_divider)?.let { drawable ->
                    divider.setDrawable(drawable)
                }
                binding.recyclerView.addItemDecoration(divider)
            }
        }
        // Passing false keeps the current item views for reuse by the new adapter, instead of
        // recycling them all on every update.
        binding.recyclerView.swapAdapter(adapter, false)
    }

    private fun initSeekBar() {
        // Does nothing when there is no broadcast, so startMillis, endMillis and the listener from
        // the last call stay in effect.
        val broadcast = viewModel.currentSong.value?.broadcast
        if (broadcast != null) {
            startMillis = broadcast.startISO?.millis ?: 0
            endMillis = broadcast.endISO?.millis ?: 0
            binding.seekBar.isEnabled = true
            // For a broadcast from 06:00 to 09:00, diff is 10,800,000 ms, which becomes the seek
            // bar range 0..diff.
            val diff = endMillis - startMillis
            val playerMode = viewModel.currentPlayerMode.value
            val format =
                if (playerMode == PlayerMode.PODCAST) "mm:ss" else "HH:mm"
            binding.startTime.text = broadcast.startISO?.toString(format)
            binding.endTime.text = broadcast.endISO?.toString(format)
            binding.seekBar.setTimeFormat(format)
            binding.seekBar.setStartTime(broadcast.startISO)
            // The live track is drawn only while the broadcast's end lies in the future.
            binding.seekBar.setDrawLiveTrack(broadcast.endISO?.isAfter(DateTime.now()) ?: false)
            binding.seekBar.min = 0f
            binding.seekBar.max = diff.toFloat()
            binding.seekBar.onSeekChangeListener = object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {}

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {
                    seekingInProgress = true
                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Uses the same two-minute lag as the playability check in
                    // updatePlayerItemAdapter, so nothing newer than two minutes ago is sought.
                    val now = DateTime().millis - 2 * 60000
                    // For a running broadcast that started at 06:00, now=08:00 gives a cutoff of
                    // 07:58; a drop beyond 7,080,000 ms switches to the live stream instead of
                    // seeking.
                    if (endMillis > now && seekBar.progress > now - startMillis) {
                        viewModel.playLiveStream()
                    } else {
                        // The absolute target is start plus progress, capped at the cutoff; for
                        // podcasts, the raw progress in milliseconds is passed to seekTo instead.
                        val time = (startMillis + seekBar.progress.toLong()).coerceAtMost(now)
                        viewModel.seekTo(
                            DateTime(
                                if (playerMode == PlayerMode.PODCAST)
                                    seekBar.progress.toLong()
                                else
                                    time
                            )
                        )
                        seekingInProgress = false
                    }
                }
            }
        }
    }

    private fun updateProgressBar(playerTime: DateTime?) {
        playerTime?.let {
            // Offset of the player time from the broadcast start; for a start of 06:00 and a
            // player time of 06:30, it is 1,800,000 ms.
            val seekPosition = (playerTime.millis - startMillis)
            // The thumb moves only for offsets strictly between 0 and max, and never while a drag
            // is in progress.
            if (seekPosition > 0 && seekPosition < binding.seekBar.max && !seekingInProgress) {
                binding.seekBar.setProgress(seekPosition.toFloat())
            }
        }
    }

    private fun observeLiveRadioInfo() {
        liveRadioViewModel.liveRadioInfo.observe(viewLifecycleOwner) {
            // Only a successful result with a non-empty cover URL replaces coverImageUrl and
            // reloads the image; errors, loading states and empty URLs keep the previous cover.
            if (it != null && it.status == Status.SUCCESS) {
                it.data?.let { liveRadioInfo ->
                    if (!liveRadioInfo.coverImageUrl.isNullOrEmpty()) {
                        coverImageUrl = liveRadioInfo.coverImageUrl
                        setImage()
                    }
                }
            }
        }
    }
}
