/*
 * Shows push topics in one of two modes. On the root screen (arguments present but no topic), the
 * view model's topic list is observed and swipe refresh is enabled. On a detail screen, the child
 * topics of the topic passed in the navigation arguments are shown and refresh is disabled. Each
 * new list replaces the adapter. Tapping a leaf starts a subscribe or unsubscribe call whose
 * progress is mirrored through the adapter's showLoading and hideLoading. Tapping a group
 * navigates to this same destination with that topic. Whenever notifications are disabled, the
 * list is swapped for a no-permission layout; this is rechecked on view creation, on resume and
 * after a permission answer.
 */
package at.orf.android.push.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.analytics.core.ORFAnalytics
import at.orf.android.Helper
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentPushTopicsBinding
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.push.models.PushTopic
import at.orf.android.util.networkError
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class PushTopicsFragment : Fragment() {

    private var _binding: FragmentPushTopicsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val viewModel: PushViewModel by viewModel()
    private val oewaTracker =
        ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentPushTopicsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view tree is not kept reachable from the fragment.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeOrShowLoadedTopics()
        initSwipeToRefresh()
        trackOewa()
        // On Android 13 and later this asks for POST_NOTIFICATIONS each time the view is created.
        // The launcher callback re-runs the layout check once the user answers, while the next
        // line shows the current state right away.
        showPushPermissionDialog()
        detectPushPermissionUILogic()
    }

    /**
     * Declared as a property initializer so the launcher is registered while the fragment is
     * constructed, which registerForActivityResult requires.
     */
    private val pushNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { detectPushPermissionUILogic() }

    override fun onResume() {
        super.onResume()
        detectPushPermissionUILogic()
    }

    fun detectPushPermissionUILogic() {
        // The app-wide notification switch covers both a denied runtime permission and
        // notifications turned off in system settings.
        if (arePushNotificationsEnabled(requireContext())) {
            binding.swipeRefresh.visibility = View.VISIBLE
            binding.noPermissionLayout.visibility = View.GONE
        } else {
            binding.swipeRefresh.visibility = View.GONE
            binding.noPermissionLayout.visibility = View.VISIBLE
            binding.actionButton.setOnClickListener { openSettings() }
        }
    }

    private fun openSettings() {
        // Opens the system details page for this app's package id, where the user can turn
        // notifications on.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", Helper(requireContext()).applicationId, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun arePushNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun showPushPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun trackOewa() =
        oewaTracker.trackCategory(
            OewaPath.Builder()
                .category(getOewaCategory())
                .build()
        )

    fun getOewaCategory(): String =
        if (isRootScreen()) OewaPath.Categories.pushService()
        else OewaPath.Categories.pushServiceDetails()

    private fun observeOrShowLoadedTopics() {

        // With no arguments at all, neither branch runs and no adapter is attached.
        arguments?.let {

            val isRootScreen = isRootScreen()
            if (isRootScreen) {
                enableRefresh()
                observeTopics()
            } else {
                disableRefresh()
                // If the topic or its children are null, updateAdapter is never called and the
                // list stays without an adapter.
                getRootTopic()?.childTopics?.let { childTopics ->
                    updateAdapter(childTopics)
                }
            }
        }
    }

    private fun getRootTopic(): PushTopic? {
        return arguments?.let { bundle -> PushTopicsFragmentArgs.fromBundle(bundle).topic }
    }

    /**
     * Root means arguments exist but carry no topic; without arguments this is false.
     */
    private fun isRootScreen() = arguments != null &&
            PushTopicsFragmentArgs.fromBundle(requireArguments()).topic == null

    /**
     * The root text has the app name filled in. A detail screen only gets a description for the
     * keys Wetter and Horoskop, and every other key gives null.
     */
    private fun getDescription(): String? = if (isRootScreen()) {
        resources.getString(R.string.push_root_description, resources.getString(R.string.app_name))
    } else {
        getRootTopic()?.let { topic ->
            when {
                topic.key.equals("Wetter") -> {
                    resources.getString(R.string.push_weather_description)
                }
                topic.key.equals("Horoskop") -> {
                    resources.getString(R.string.push_zodiac_description)
                }
                else -> null
            }
        }
    }

    private fun initSwipeToRefresh() {
        binding.swipeRefresh.setOnRefreshListener { viewModel.refresh() }
    }

    private fun observeTopics() {
        // Bound to viewLifecycleOwner, so updates stop at onDestroyView and resume with the next
        // view.
        viewModel.topics.observe(viewLifecycleOwner) {
            when (it?.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    it.data?.let { topics -> updateAdapter(topics) }
                }
                Status.LOADING -> showLoading()
                Status.ERROR -> {
                    hideLoading()
                    networkError()
                }
                null -> {
                    // ignore
                }
            }
        }
    }

    private fun subscribeTopics(topicId: String) {
        // Each tap observes a new LiveData from the repository. Updates identify the topic by
        // networkState.data rather than by topicId.
        viewModel.subscribeTopic(topicId).observe(viewLifecycleOwner) {
            it?.let { networkState ->
                val selectedTopicId = networkState.data
                when (networkState.status) {
                    Status.SUCCESS -> {
                        adapter.hideLoading(selectedTopicId, isSubscribed = true)
                        oewaTracker.trackCategory(
                            OewaPath.Builder()
                                .category(getOewaCategory())
                                .action(OewaPath.Actions.togglePushService())
                                .build()
                        )
                    }
                    // While subscribing, the topic shows loading as not subscribed. Success turns
                    // it into subscribed, and an error returns it to not subscribed.
                    Status.LOADING -> adapter.showLoading(selectedTopicId, isSubscribed = false)
                    Status.ERROR -> adapter.hideLoading(selectedTopicId, isSubscribed = false)
                }
            }
        }
    }

    private fun unsubscribeTopics(topicId: String) {
        viewModel.unsubscribeTopic(topicId).observe(viewLifecycleOwner) {
            it?.let { networkState ->
                val selectedTopicId = networkState.data
                when (networkState.status) {
                    Status.SUCCESS -> {
                        adapter.hideLoading(selectedTopicId, isSubscribed = false)
                        oewaTracker.trackCategory(
                            OewaPath.Builder()
                                .category(getOewaCategory())
                                .action(OewaPath.Actions.togglePushService())
                                .build()
                        )
                    }
                    // Mirror of subscribing: while loading the topic still shows as subscribed,
                    // and only success clears it.
                    Status.LOADING -> adapter.showLoading(selectedTopicId, isSubscribed = true)
                    Status.ERROR -> adapter.hideLoading(selectedTopicId, isSubscribed = true)
                }
            }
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

    /**
     * Empty placeholder adapter. The callbacks are lambdas, so they call the fragment's methods
     * only when a row is clicked.
     */
    private var adapter = PushTopicsAdapter(
        addLastMessages = false,
        description = null,
        dataSet = emptyList(),
        topicItemClicked = { topicItemClicked(it) },
        topicGroupClicked = { topicGroupClicked(it) },
        lastMessagesClicked = { lastPushMessageHeaderClicked() }
    )

    private fun updateAdapter(topics: List<PushTopic>) {
        // A fresh adapter for every list, so addLastMessages and the description match the current
        // screen mode.
        adapter = PushTopicsAdapter(
            addLastMessages = isRootScreen(),
            description = getDescription(),
            dataSet = topics,
            topicItemClicked = { topicItemClicked(it) },
            topicGroupClicked = { topicGroupClicked(it) },
            lastMessagesClicked = { lastPushMessageHeaderClicked() }
        )
        // Passing false means swapAdapter does not force every existing view to be recycled at
        // once.
        binding.recyclerView.swapAdapter(adapter, false)
    }

    private fun topicItemClicked(pushTopic: PushTopic) {
        Timber.d("Subscribe or unsubscribe")
        // Topics whose subscription state or id is null are ignored.
        val isSubscribedNullSafe = pushTopic.isSubscribed ?: return
        val idNullSafe = pushTopic.id ?: return
        if (isSubscribedNullSafe) {
            unsubscribeTopics(idNullSafe)
        } else {
            subscribeTopics(idNullSafe)
        }
    }

    private fun topicGroupClicked(pushTopic: PushTopic) {
        Timber.d("show sub topics")
        // Opens a new instance of this screen with the group's name and topic, which then lists
        // that group's children; nothing happens if the name is null.
        arguments?.let {
            pushTopic.name?.let { name ->
                findNavController().navigate(
                    PushTopicsFragmentDirections.actionPushDestSelf(name, pushTopic)
                )
            }
        }
    }

    private fun lastPushMessageHeaderClicked() {
        findNavController().navigate(PushTopicsFragmentDirections.actionPushDestToLastPushMessageDesc())
    }
}
