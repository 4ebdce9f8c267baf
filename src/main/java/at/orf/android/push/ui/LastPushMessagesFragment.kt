/*
 * Lists the most recent push messages from a view model's observed resource stream, with pull to
 * refresh asking the view model to reload. The binding is valid only between onCreateView and
 * onDestroyView, and observation follows the view lifecycle so updates never reach a cleared
 * binding. Each successful result replaces the adapter. A tapped message is routed by its topic
 * key and URL through PushNavigationController.
 */
package at.orf.android.push.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentLastPushTopicsBinding
import at.orf.android.push.models.PushMessage
import at.orf.android.push.util.PushNavigationController
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel

class LastPushMessagesFragment : Fragment() {

    private var _binding: FragmentLastPushTopicsBinding? = null
    /**
     * Throws if read outside the view's lifetime.
     */
    private val binding get() = _binding!!

    private val viewModel: LastPushTopicsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentLastPushTopicsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeLastPushMessages()
        initSwipeToRefresh()
    }

    private fun initSwipeToRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
        }
    }

    private fun observeLastPushMessages() {
        // Loading shows the refresh spinner, an error stops it and reports a network error, and a
        // null resource is ignored.
        viewModel.getLastPushMessages.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }

                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data only hides the spinner, so the old messages stay
                    // visible.
                    resource.data?.let { pushMessages -> updateAdapter(pushMessages) }
                }

                null -> {}
            }
        }
    }

    private fun showLoading() {
        binding.swipeRefresh.isRefreshing = true
    }

    private fun hideLoading() {
        binding.swipeRefresh.isRefreshing = false
    }

    private fun updateAdapter(pushMessages: List<PushMessage>) {
        // The method reference hands each tapped message to pushMessageClicked.
        val adapter = PushMessageAdapter(pushMessages, pushMessageClicked = ::pushMessageClicked)
        binding.recyclerView.apply {
            // The whole adapter is swapped rather than updated in place, so each refresh rebinds
            // the full list.
            swapAdapter(adapter, false)
        }
    }

    private fun pushMessageClicked(pushMessage: PushMessage) {
        // The controller is built per tap, so it uses the activity and nav controller that are
        // current when the message is clicked.
        val pushNavigationController = PushNavigationController(activity, findNavController())
        pushNavigationController.navigate(pushMessage.topicKey, pushMessage.url)
    }
}
