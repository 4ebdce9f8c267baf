/*
 * Shows podcasts in a two-column grid, driven by a view model's observed resource stream, and lets
 * the user pull to refresh, which asks the view model to reload. The view binding exists only
 * between onCreateView and onDestroyView, and the observer is tied to the view lifecycle so its
 * callbacks stop before the binding is cleared. Each successful result builds a new adapter.
 * Tapping an item navigates to the podcast detail destination with the item's feed URL, Spotify
 * URL and info.
 */
package at.orf.android.podcasts.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentPodcastsBinding
import at.orf.android.podcasts.models.Podcast
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class PodcastsFragment : Fragment() {

    private var _binding: FragmentPodcastsBinding? = null

    private val podcastsViewModel: PodcastsViewModel by viewModel()

    /**
     * Throws if used before onCreateView or after onDestroyView, so it must only be read while the
     * view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentPodcastsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to stop it holding the
        // destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSwipeToRefresh()
        observePodcasts()
    }

    private fun initSwipeToRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            podcastsViewModel.refreshPodcasts()
        }
    }

    private fun observePodcasts() {
        // viewLifecycleOwner stops delivery when the view is destroyed, so the callbacks below
        // never run after the binding has been cleared.
        podcastsViewModel.podcasts.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    // The spinner is stopped before the error is reported so it does not keep
                    // spinning after a failed load.
                    hideLoading()
                    networkError()
                }

                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data only stops the spinner and leaves the previous list
                    // showing.
                    resource.data?.let { podcasts ->
                        updateAdapter(podcasts)
                    }
                }

                null -> {}
            }
        }
    }

    private fun updateAdapter(podcasts: List<Podcast>) {
        val adapter = PodcastsAdapter(
            dataSet = podcasts,
            clickCallback = { feedUrl, spotifyUrl, info ->
                val action =
                    PodcastsFragmentDirections.actionPodcastsDestToPodcastsDetailDest(
                        feedUrl,
                        spotifyUrl,
                        info
                    )
                findNavController().navigate(action)
            }
        )

        binding.recyclerView.apply {
            // The layout manager is set again on every update, with two spans per row; swapAdapter
            // with false does not remove and recycle the existing views first.
            layoutManager = GridLayoutManager(activity, 2)
            swapAdapter(adapter, false)
        }
    }

    private fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    private fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }
}
