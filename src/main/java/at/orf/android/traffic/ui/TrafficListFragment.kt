/*
 * Lists traffic items in a view that refreshes by pull. For every resource, the spinner shows only
 * while the status is LOADING. ERROR reports a network error, and SUCCESS with data sets a new
 * adapter for the items.
 */
package at.orf.android.traffic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentTrafficListBinding
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrafficListFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var _binding: FragmentTrafficListBinding? = null

    private val trafficViewModel: TrafficViewModel by viewModel()

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTrafficListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.swipeRefresh.setOnRefreshListener { trafficViewModel.refresh() }
        trafficViewModel.trafficItems.observe(viewLifecycleOwner) { resource ->
            binding.swipeRefresh.isRefreshing = resource?.status == Status.LOADING
            // The spinner has already been set for every status above, so a null resource also
            // turns it off.
            when (resource?.status) {
                Status.ERROR -> networkError()
                // Setting a new adapter replaces the whole list; a SUCCESS with null data keeps
                // the current one.
                Status.SUCCESS -> resource.data?.let { items -> binding.recyclerView.adapter = TrafficItemAdapter(items) }
                else -> {}
            }
        }
    }
}
