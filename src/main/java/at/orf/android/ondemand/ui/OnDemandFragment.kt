/*
 * Runs the on-demand screen: a row of day buttons above one list that shows either highlights or
 * the broadcasts of the chosen day, fed by OnDemandViewModel and PlayerViewModel. A swipe or a tap
 * on the highlight button fires the view model's highlight and day reloads. Each loaded day list
 * rebuilds the day row and re-attaches the observer on the selected day, which updates the menu
 * state and sends a tracking event. isModeHighlight (no day selected) decides which adapter may
 * fill the list. A click on an item starts playback, marks the selection, tracks the action and
 * navigates to the live destination.
 */
package at.orf.android.ondemand.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.analytics.core.ORFAnalytics
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentOnDemandBinding
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaPath.Actions
import at.orf.android.oe3.oewa.OewaPath.Categories
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.models.Highlight
import at.orf.android.player.PlayerViewModel
import at.orf.android.service.media.PlayerMode
import at.orf.android.sevendays.models.BroadcastDay
import at.orf.android.util.networkError
import at.orf.toolbox.android.applyEdgeToEdgeTopPadding
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class OnDemandFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentOnDemandBinding? = null
    private val binding get() = _binding!!

    private val onDemandViewModel: OnDemandViewModel by viewModel()
    /**
     * Set in onViewCreated before any observer is registered, because observeBroadcasts and
     * observePlayerMode read it.
     */
    private lateinit var playerViewModel: PlayerViewModel
    private val oewaTracker: BundeslandAppTracker = ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)

    /**
     * Rebuilt on every day-list update; dayMenuSelected pushes each selection change to every
     * holder in it.
     */
    private var dayViewHolders: MutableList<DayViewHolder> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOnDemandBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the observe calls below, since they read playerViewModel.
        playerViewModel = getViewModel()

        initSearchClick()
        initSwipeToRefresh()
        initHighlightClick()
        observeBroadcastDays()
        observeBroadcasts()
        observeHighlights()
        observePlayerMode()

        supportEdgeToEdge()
    }

    fun supportEdgeToEdge() {
        binding.root.applyEdgeToEdgeTopPadding()
    }

    private fun initSearchClick() {
        binding.search.setOnClickListener {
            val action = OnDemandFragmentDirections.actionOnDemandDestToSearchDest()
            findNavController().navigate(action)
        }
    }

    private fun initHighlightClick() {
        binding.highlight.setOnClickListener {
            // Selecting null puts the view model into highlight mode, so updateHighlightAdapter
            // accepts the next result and updateBroadcastAdapter ignores its input.
            onDemandViewModel.selectBroadcastDay(null)
            onDemandViewModel.refreshHighlight()
            onDemandViewModel.refreshBroadcastDays()

            val path = OewaPath.Builder()
                .category(Categories.onDemand())
                .action(Actions.sevenDaysFeatured())
                .build()
            oewaTracker.trackCategory(path)
        }
    }

    private fun initSwipeToRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            onDemandViewModel.refreshHighlight()
            onDemandViewModel.refreshBroadcastDays()
        }
    }

    private fun observeBroadcastDays() {
        onDemandViewModel.broadcastDays.observe(viewLifecycleOwner) {
            // A null Resource is ignored; LOADING starts the refresh spinner, and both SUCCESS and
            // ERROR stop it.
            when (it?.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A SUCCESS without data only stops the spinner and leaves the current day row
                    // in place.
                    it.data?.let {
                        updateDays(it)
                    }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
                null -> {}
            }
        }
    }

    private fun observeSelectedBroadcastDays() {
        onDemandViewModel.selectedBroadcastDay.observe(viewLifecycleOwner) {
            highlightMenuSelected()
            dayMenuSelected(it)
        }
    }

    private fun highlightMenuSelected() {
        // Highlight mode gets a selected, bordered highlight button; background resource 0 in the
        // else branch removes the border.
        if (onDemandViewModel.isModeHighlight) {
            binding.highlight.isSelected = true
            binding.highlight.setBackgroundResource(R.drawable.border)

        } else {
            binding.highlight.isSelected = false
            binding.highlight.setBackgroundResource(0)
        }
    }

    private fun dayMenuSelected(selectedBroadcastDay: BroadcastDay?) {
        dayViewHolders.forEach { it.selectedBroadcastDay(selectedBroadcastDay) }

        // Only a non-null day with a non-null day value is tracked, so going back to highlight
        // mode sends no sevenDays event.
        selectedBroadcastDay?.day?.let {
            val path = OewaPath.Builder()
                .category(Categories.onDemand())
                .action(Actions.sevenDays(it))
                .build()
            oewaTracker.trackCategory(path)
        }
    }

    private fun observeBroadcasts() {
        onDemandViewModel.broadcasts.observe(viewLifecycleOwner, { broadcasts ->
            if (broadcasts == null) return@observe

            // In ON_DEMAND mode the playing broadcast is re-marked, and setSelectedBroadcast
            // pushes the list to the adapter itself; otherwise the list is shown as is.
            if (playerViewModel.currentPlayerMode.value == PlayerMode.ON_DEMAND) {
                // With no current song or broadcast the id is null, and setPlayingBroadcast then
                // clears every selection.
                setSelectedBroadcast(playerViewModel.currentSong.value?.broadcast?.id, false)
            } else {
                updateBroadcastAdapter(broadcasts)
            }
        })
    }

    private fun observeHighlights() {
        onDemandViewModel.highlight.observe(viewLifecycleOwner) {
            when (it?.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    it.data?.let {
                        updateHighlightAdapter(it)
                    }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
                null -> {}
            }
        }
    }

    private fun observePlayerMode() {
        playerViewModel.currentPlayerMode.observe(viewLifecycleOwner) { mode ->
            if (mode == PlayerMode.LIVE) {
                // reset true makes setPlayingBroadcast set every broadcast's selected flag to
                // false, so the id passed has no effect.
                setSelectedBroadcast(0, true)
            }
        }
    }

    private fun observeCurrentSong() {
        playerViewModel.currentSong.observe(viewLifecycleOwner) { stream ->
            if (stream == null) return@observe

            stream.broadcast
        }
    }

    private fun updateDays(broadcastDays: List<BroadcastDay>) {
        // Old rows and holders are discarded so repeated loads do not stack duplicate day buttons.
        binding.dayContainer.removeAllViews()
        dayViewHolders = mutableListOf()
        for (day in broadcastDays) {
            DayViewHolder.create(binding.dayContainer) {
               // Null from a holder's callback is ignored, so a day button can select a day but
               // never switch back to highlight mode.
               it?.let { broadcastDay -> onDemandViewModel.selectBroadcastDay(broadcastDay) }
            }.also { holder ->
                holder.bind(day)
                binding.dayContainer.addView(holder.itemView)
                dayViewHolders.add(holder)
            }
        }

        // The earlier observer on selectedBroadcastDay is dropped first, so one selection change
        // runs the menu update and the analytics event once, however often the days were refreshed.
        onDemandViewModel.selectedBroadcastDay.removeObservers(viewLifecycleOwner)
        observeSelectedBroadcastDays()
    }

    private fun updateBroadcastAdapter(broadcasts: List<Broadcast>) {
        // In highlight mode the list belongs to the highlights adapter, so broadcast updates are
        // skipped.
        if (onDemandViewModel.isModeHighlight) return
        BroadcastsAdapter(broadcasts) { broadcastId, key, broadcastDay, isSelected ->
            Timber.d("BROADCAST CLICKED $key $broadcastDay")
            // A click on a broadcast that is already selected does nothing.
            if (!isSelected) {
                playerViewModel.playOnDemandStream(key, broadcastDay)
                // Marks this id selected, clears all others and rebuilds the adapter so the flags
                // show.
                setSelectedBroadcast(broadcastId, false)

                val path = OewaPath.Builder()
                    .category(Categories.onDemand())
                    .action(Actions.sevenDaysSelectBroadcast(key))
                    .build()
                oewaTracker.trackCategory(path)

                findNavController().navigate(R.id.live_dest)
            }
        }.let {
            // swapAdapter with false keeps the shown rows for the new adapter; both adapters take
            // their layout ids as view types, so a row is only ever rebound by its own kind.
            binding.recyclerView.swapAdapter(it, false)
        }
    }

    private fun updateHighlightAdapter(highlights: List<Highlight>) {
        if (!onDemandViewModel.isModeHighlight) return

        HighlightsAdapter(highlights) { key, broadcastDay, itemId ->
            Timber.d("BROADCAST CLICKED $key $broadcastDay")
            playerViewModel.playOnDemandStream(key, broadcastDay, itemId)
            // A highlight is not one of the day broadcasts, so reset true clears every broadcast
            // selection.
            setSelectedBroadcast(0, true)

            val path = OewaPath.Builder()
                .category(Categories.onDemand())
                .action(Actions.sevenDaysSelectFeatured(key))
                .build()
            oewaTracker.trackCategory(path)

            findNavController().navigate(R.id.live_dest)
        }.let {
            binding.recyclerView.swapAdapter(it, false)
        }
    }

    private fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    private fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Changes the selected flags held in the view model's day data, then rebuilds the broadcast
     * list from the current broadcasts value; in highlight mode updateBroadcastAdapter skips that
     * rebuild.
     */
    private fun setSelectedBroadcast(broadcastId: Int?, reset: Boolean) {
        onDemandViewModel.setPlayingBroadcast(broadcastId, reset)
        onDemandViewModel.broadcasts.value?.let { broadcasts ->
            updateBroadcastAdapter(broadcasts)
        }
    }
}
