/*
 * Shows a list of video news in a RecyclerView, with swipe-to-refresh and two area tabs for Tirol
 * and Südtirol. A chosen tab is saved under SELECTED_AREA in SharedPreferences and asks the view
 * model for that area's news: "suedtirol" for Südtirol, null for Tirol. The view model's videoNews
 * LiveData feeds one observer, which toggles the refresh spinner, replaces the adapter with each
 * successful list, or shows a network error. onViewCreated must build the tabs and their listener
 * before any tab is preselected, so that a selection can find the tabs and reach the listener.
 */
package at.orf.android.videonews.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import at.orf.analytics.core.ORFAnalytics
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentVideoNewsBinding
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.util.networkError
import at.orf.android.video.VideoActivity
import at.orf.android.videonews.models.VideoNews

import com.google.android.material.tabs.TabLayout

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class VideoNewsFragment: Fragment() {


    private var _binding: FragmentVideoNewsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; only the view lifecycle methods
     * and view callbacks may use it.
     */
    private val binding get() = _binding!!
    private val viewModel: VideoNewsViewModel by viewModel()
    private val oewaTracker = ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)
    private val sharedPreferences: SharedPreferences by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVideoNewsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: tabs and their listener must exist before preselectArea and
        // filterAreaForPush select a tab, or the selection would neither be saved nor trigger a
        // refresh.
        initTabLayout()
        initSwipeToRefresh()
        observeVideoNews()
        preselectArea()
        filterAreaForPush()
    }

    private fun preselectArea() {
        if(!isTirol()) return
        // With no saved value this is position 0, Tirol. TabLayout selects the first tab added on
        // its own, so selecting position 0 again only calls the empty onTabReselected and starts
        // no refresh. A position with no tab gives null and is skipped.
        binding.tabLayout.getTabAt(sharedPreferences.getInt(SELECTED_AREA, 0))?.select()
    }

    private fun filterAreaForPush() {
        if(!isTirol()) return

        // Returns, keeping the preselected tab, when the fragment has no arguments or the AREA key
        // is missing.
        val arguments = arguments ?: return
        val area = arguments.getString(AREA) ?: return

        // Without an area (the graph hands an empty bundle on every visit) the saved area stays;
        // any other area than the Südtirol string, including empty, selects Tirol.
        if(area.isNullOrEmpty() || area != getString(R.string.area_suedtirol)) selectTirol()
        else selectSuedtirol()
    }

    private fun selectTirol() {
        binding.tabLayout.getTabAt(0)?.select()
    }

    private fun selectSuedtirol() {
        binding.tabLayout.getTabAt(1)?.select()
    }

    private fun initTabLayout() {
        if(!isTirol()) {
            binding.tabLayout.visibility = View.GONE
            return
        }

        binding.tabLayout.visibility = View.VISIBLE
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(getString(R.string.area_tirol)))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(getString(R.string.area_suedtirol)))

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // commit writes synchronously, so the saved position is on disk before the refresh
                // starts.
                sharedPreferences.edit().putInt(SELECTED_AREA, tab.position).commit()
                // The area is chosen by comparing the tab's localized label, not its position.
                if(tab.text == getString(R.string.area_suedtirol)) {
                    viewModel.refreshVideoNews("suedtirol")
                } else {
                    viewModel.refreshVideoNews(null)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // empty method
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // empty method
            }
        })
    }

    private fun observeVideoNews() {
        // The observer is bound to viewLifecycleOwner, so it stops before the binding is cleared.
        viewModel.videoNews.observe(viewLifecycleOwner, {
            when(it?.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data leaves the previous adapter and list in place.
                    it.data?.let { updateAdapter(it) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
                null -> {}
            }
        })
    }

    private fun updateAdapter(videoNews: List<VideoNews>) {
        // Each successful load creates a new adapter instead of updating the existing one.
        val adapter = VideoNewsAdapter(videoNews, {
            videoNewsClicked(it)
        })
        binding.recyclerView.adapter = adapter
    }

    private fun videoNewsClicked(url: String) {
        VideoActivity.startWithUrl(context, url)
        oewaTracker.trackCategory(OewaPath.Builder().category(OewaPath.Categories.todayVideo()).build())
    }

    private fun initSwipeToRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            // Passes the current value of videoNewsRefreshTrigger back in, so a pull repeats the
            // request with whatever area argument that LiveData holds.
            viewModel.refreshVideoNews(viewModel.videoNewsRefreshTrigger.value)
        }
    }

    private fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    private fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }

    private fun isTirol(): Boolean = true

    companion object {
        private const val SELECTED_AREA = "SELECTED_AREA"
        private const val AREA = "area"
    }
}
