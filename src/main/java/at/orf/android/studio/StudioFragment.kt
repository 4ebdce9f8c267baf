/*
 * Shows the live studio broadcasts in a list that refreshes by pull. The liveBroadcasts resource
 * drives the view. LOADING shows the spinner. ERROR hides it and reports a network error. SUCCESS
 * hides it and swaps in a new adapter built from the HTTP response body.
 */
package at.orf.android.studio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentStudioBinding
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class StudioFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var _binding: FragmentStudioBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private val studioViewModel: StudioViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStudioBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pull calls refreshStudioLive; the fragment starts no load on its own and shows
        // whatever liveBroadcasts delivers.
        binding.swipeRefresh.setOnRefreshListener {
            studioViewModel.refreshStudioLive()
        }
        // The observer is bound to the view's lifecycle, so it stops before onDestroyView clears
        // the binding.
        studioViewModel.liveBroadcasts.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.LOADING -> binding.swipeRefresh.isRefreshing = true
                Status.ERROR -> {
                    binding.swipeRefresh.isRefreshing = false
                    networkError()
                }

                Status.SUCCESS -> {
                    binding.swipeRefresh.isRefreshing = false
                    // A failed HTTP answer has no body and leaves the list as it is.
                    resource.data?.body()?.let { broadcasts ->
                        binding.recyclerView.swapAdapter(StudioAdapter(broadcasts), false)
                    }
                }

                // A null resource leaves the view unchanged.
                null -> {}
            }
        }
    }
}
