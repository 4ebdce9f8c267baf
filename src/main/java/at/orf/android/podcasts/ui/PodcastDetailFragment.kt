/*
 * Shows a podcast's episodes, loaded from the feedUrl argument, in a list that refreshes by pull,
 * and plays an episode when its row is tapped. onViewCreated starts the first load and then
 * observes two sources: the detail resource, which sets a new adapter, and the player state, which
 * redraws the rows. Before either redraws the list, it calls updateCurrentEpisode to pass the
 * playing flag and the podcast-mode flag to the detail view model. A tap goes through playEpisode,
 * which gets the start offset from the detail view model and hands the episode to PlayerViewModel.
 * The menu opens the Spotify link when one was passed, and copies the feed URL.
 */
package at.orf.android.podcasts.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentPodcastDetailBinding
import at.orf.android.player.PlayerViewModel
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.models.PodcastDetail
import at.orf.android.service.media.PlayerMode
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class PodcastDetailFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views after its
     * view is gone.
     */
    private var _binding: FragmentPodcastDetailBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private val podcastDetailViewModel: PodcastDetailViewModel by viewModel()
    /**
     * Assigned at the start of onViewCreated, and both observers and updateCurrentEpisode read it,
     * so none of them may run before that.
     */
    private lateinit var playerViewModel: PlayerViewModel

    // The arguments of podcasts_detail_dest, as PodcastsFragmentDirections puts them.
    private val feedUrl get() = requireArguments().getString("feedUrl")!!
    /**
     * Both may be absent; a null spotifyUrl hides the Spotify menu item.
     */
    private val spotifyUrl get() = requireArguments().getString("spotifyUrl")
    private val info get() = requireArguments().getString("info")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPodcastDetailBinding.inflate(inflater, container, false)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before the observers below are registered, because their callbacks read it.
        playerViewModel = getViewModel()

        binding.swipeRefresh.setOnRefreshListener {
            podcastDetailViewModel.refreshPodcasts(feedUrl)
        }
        // The first load runs without a pull; a pull repeats the same call for the same feedUrl.
        podcastDetailViewModel.refreshPodcasts(feedUrl)
        observePodcastDetail()
        observePlayerState()
    }

    private fun observePodcastDetail() {
        podcastDetailViewModel.podcastDetail.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.LOADING -> binding.swipeRefresh.isRefreshing = true
                Status.ERROR -> {
                    binding.swipeRefresh.isRefreshing = false
                    networkError()
                }

                Status.SUCCESS -> {
                    binding.swipeRefresh.isRefreshing = false
                    // A SUCCESS with null data only stops the spinner and keeps the list that is
                    // already shown.
                    resource.data?.let { podcastDetail ->
                        updateCurrentEpisode()
                        updateAdapter(podcastDetail)
                    }
                }

                // A null resource leaves the view unchanged.
                null -> {}
            }
        }
    }

    /**
     * Marks the kept episode as playing, or paused unless the player runs in podcast mode.
     */
    private fun observePlayerState() {
        // Each player state change recomputes the current episode, then redraws every row, because
        // the adapter keeps no per-row diff.
        playerViewModel.playerState.observe(viewLifecycleOwner) {
            updateCurrentEpisode()
            binding.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private fun updateCurrentEpisode() {
        // The first flag is true only for STATE_PLAYING, so buffering or paused counts as not
        // playing; the second is true only when the player mode is PODCAST.
        podcastDetailViewModel.setCurrentEpisode(
            playerViewModel.playerState.value?.state == PlaybackStateCompat.STATE_PLAYING,
            playerViewModel.currentPlayerMode.value == PlayerMode.PODCAST
        )
    }

    private fun updateAdapter(podcastDetail: PodcastDetail) {
        // A new adapter is built for each successful load; a null episode list becomes an empty
        // one.
        val adapter = PodcastDetailAdapter(
            podcastDetail,
            info,
            podcastDetail.episodes ?: emptyList()
        ) { episode -> playEpisode(episode) }
        // With false, RecyclerView can reuse its current item views for the new adapter instead of
        // recycling them all first.
        binding.recyclerView.swapAdapter(adapter, false)
    }

    /**
     * The same episode again resumes from its kept position; another one starts from the beginning.
     */
    private fun playEpisode(episode: Episode) {
        // The offset is read before the episode is marked playing and unpaused, then passed to the
        // player together with the episode.
        val offset = podcastDetailViewModel.checkAndSetCurrentEpisode(episode)
        podcastDetailViewModel.setPlayingEpisode(episode.title)
        podcastDetailViewModel.toggleEpisodePause(false)
        playerViewModel.playPodcastEpisode(episode, offset)
        // Redraws all rows so that both the tapped row and the one that was playing before show
        // their new state.
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_podcast_detail, menu)
        // The item shows only when a spotifyUrl was passed, so the action_open_spotify branch is
        // reached only with a non-null URL.
        menu.findItem(R.id.action_open_spotify).isVisible = spotifyUrl != null
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_open_spotify -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUrl)))
                return true
            }
            R.id.action_copy_xml -> {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip is labelled with the podcast string and holds the feed URL as plain
                // text.
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.podcast), feedUrl))
                Toast.makeText(requireContext(), R.string.podcast_url_copied, Toast.LENGTH_SHORT).show()
                return true
            }
        }
        // Items this fragment does not handle go to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
