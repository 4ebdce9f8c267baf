/*
 * Runs a search screen where each text change in the input is sent to SearchViewModel, and the
 * observed result drives the loading spinner, the no-results message and the list of hits. Setup
 * happens in onViewCreated once the binding exists, and onDestroyView clears the binding, so the
 * helpers that touch views must only run between those two calls. Tapping a hit that has already
 * started and is on demand asks PlayerViewModel to play it and pops this screen off the navigation
 * stack. The keyboard is shown when the view is set up and hidden on pause or back.
 */
package at.orf.android.search.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentSearchBinding
import at.orf.android.player.PlayerViewModel
import at.orf.android.search.models.BroadcastSearch
import at.orf.android.search.models.Hit
import at.orf.android.util.networkError
import at.orf.toolbox.android.applyEdgeToEdgeTopPadding
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SearchFragment : Fragment() {

    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!
    private val viewModel: SearchViewModel by viewModel()
    /**
     * Assigned in onViewCreated, so a click handled before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var playerViewModel: PlayerViewModel

    /**
     * Starts with no items; updateAdapter replaces it with a new adapter for every result.
     */
    private var adapter = SearchAdapter(emptyList()) {
        broadcastSearchClicked(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playerViewModel = getViewModel()
        // The swipe layout is used only to show the loading spinner, so pull-to-refresh gestures
        // are switched off.
        disableRefresh()
        initBackClick()
        initSearchInput()
        initClearSearchClick()
        observeSearchResponse()
        toggleKeyboard(true)
        supportEdgeToEdge()
    }

    private fun supportEdgeToEdge() {

        binding.root.applyEdgeToEdgeTopPadding()
    }

    override fun onPause() {
        // Uses searchInput's window token, which the binding still provides here because
        // onDestroyView has not run yet.
        toggleKeyboard(false)
        super.onPause()
    }

    private fun toggleKeyboard(visible: Boolean) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.apply {
            when (visible) {
                true -> toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                false -> hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
            }
        }
    }

    private fun initClearSearchClick() = with(binding) {

        clear.setOnClickListener {
            searchInput.setText("")
        }
    }

    private fun goBack() {
        findNavController().popBackStack()
    }

    private fun initBackClick() = with(binding) {

        back.setOnClickListener {
            toggleKeyboard(false)
            goBack()
        }
    }

    private fun observeSearchResponse() {

        // Null values are skipped, and only the status of each non-null value decides what is
        // shown.
        viewModel.searchResult.observe(viewLifecycleOwner) { searchResult ->

            searchResult ?: return@observe

            when (searchResult.status) {
                Status.SUCCESS -> {

                    hideLoading()

                    // If data or hits is null, the spinner is still hidden but the list and the
                    // no-results message keep their previous state.
                    searchResult.data?.hits?.let { hits ->

                        toggleNoSearchResults(hits.size)

                        updateAdapter(hits)
                    }
                }

                Status.LOADING -> showLoading()

                Status.ERROR -> {

                    hideLoading()

                    networkError()
                }
            }
        }
    }

    private fun updateAdapter(items: List<Hit>) = with(binding) {

        adapter = SearchAdapter(
            items,
            clickCallback = {
                broadcastSearchClicked(broadcastSearch = it)
            }
        )

        recyclerView.swapAdapter(adapter, false)
    }

    private fun toggleNoSearchResults(entries: Int) {

        binding.noSearchResults.apply {

            // Example: a result with 0 hits shows the message, and one with 3 hits hides it.
            when (entries <= 0) {
                true -> visibility = View.VISIBLE
                false -> visibility = View.GONE
            }
        }
    }

    private fun initSearchInput() = with(binding) {

        searchInput.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Also fires when the clear button sets the text to "", which sends the screen
                // through the reset branch of performSearch.
                performSearch(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
    }

    private fun performSearch(query: String) = with(binding) {

        // Hidden first and shown again only for a non-empty query.
        clear.visibility = View.GONE

        // An empty query resets the view model, so a running search's late result is dropped; it
        // hides the clear button and the empty-results view and shows an empty list instead.
        if (query.isNotEmpty()) {

            clear.visibility = View.VISIBLE

            viewModel.search(query)

        } else {
            viewModel.resetSearch()
            hideLoading()
            clear.visibility = View.GONE
            noSearchResults.visibility = View.GONE
            updateAdapter(emptyList())
        }
    }

    private fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    private fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }

    private fun enableRefresh() {
        binding.swipeRefresh.isEnabled = true
    }

    private fun disableRefresh() {
        binding.swipeRefresh.isEnabled = false
    }

    private fun broadcastSearchClicked(broadcastSearch: BroadcastSearch): Unit = with(broadcastSearch) {

        // A hit without a start time is ignored.
        val start = startISO ?: return

        // Example: a broadcast that started earlier, with isOnDemand true and both programKey and
        // broadcastDay set, is played. A future broadcast, or one whose isOnDemand is null, does
        // nothing.
        if (start.isBeforeNow && isOnDemand == true && programKey != null && broadcastDay != null) {

            playerViewModel.playOnDemandStream(
                programKey = programKey,
                broadcastDay = broadcastDay
            )

            // Leaves the search screen once playback has been requested.
            findNavController().popBackStack()
        }
    }
}
