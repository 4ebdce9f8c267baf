/*
 * Shows a fixed menu in a two-column grid and navigates to another screen when an entry is tapped.
 * onCreateView inflates the view binding, onViewCreated wires the grid layout manager and the
 * adapter to it, and onDestroyView drops the binding again. Every menu item carries a type string
 * taken from the companion constants. The adapter hands a tapped item back to menuItemSelected,
 * which matches that string to choose a navigation action.
 */
package at.orf.android.more.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import at.orf.android.R
import at.orf.android.databinding.FragmentMoreBinding
import at.orf.android.more.models.MoreMenuItem
import timber.log.Timber

class MoreFragment : Fragment() {

    /**
     * Nullable backing field for binding. It holds a value only from onCreateView until
     * onDestroyView, so the fragment keeps no view after the view is destroyed.
     */
    private var _binding: FragmentMoreBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView has set _binding, so initMoreItems can read binding.
        initMoreItems()
    }

    private fun initMoreItems() {
        // Two spans per row: a grid item takes one span and a full-row item takes both.
        val layoutManager = GridLayoutManager(activity, 2)
        val adapter = MoreAdapter(getMenuItems()) { menuItemSelected(it) }
        // The lookup reuses the adapter's view type, so span width follows the same fullRow rule
        // that picks the layout. With the list from getMenuItems, the seven grid items fill three
        // rows of two and leave the seventh alone in the fourth row. About and Rate us then take
        // one whole row each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                when (adapter.getItemViewType(position)) {
                    R.layout.item_more_grid -> return 1
                    R.layout.item_more_full_row -> return 2
                }
                // Any other view type falls back to a single span.
                return 1
            }
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
    }

    /**
     * The list is rebuilt on each call with getString, so the fragment must be attached to a
     * context. List order is display order. Both full-row entries pass a null icon because the
     * full-row holder shows only a title.
     */
    private fun getMenuItems(): List<MoreMenuItem> {
        return listOf(
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_PODCASTS,
                getString(R.string.podcasts),
                R.drawable.podcasts
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_TRAFFIC,
                getString(R.string.traffic),
                R.drawable.traffic
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_ALARM_CLOCK,
                getString(R.string.alarm_clock),
                R.drawable.alarm
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_SLEEP_TIMER,
                getString(R.string.sleep_timer),
                R.drawable.sleeptimer
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_PUSH,
                getString(R.string.push),
                R.drawable.push
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_FAVORITES,
                getString(R.string.favorites),
                R.drawable.favorites
            ),
            MoreMenuItem(
                false,
                MORE_MENU_TYPE_MESSAGE,
                getString(R.string.message_to_oe3),
                R.drawable.message
            ),
            MoreMenuItem(
                true,
                MORE_MENU_TYPE_ABOUT,
                getString(R.string.about),
                null
            ),
            MoreMenuItem(
                true,
                MORE_MENU_TYPE_RATE_US,
                getString(R.string.rate_us),
                null
            )
        )
    }

    /**
     * Dispatches on the item's type string, and each branch navigates through a generated
     * MoreFragmentDirections action. A type with no branch here does nothing when tapped.
     */
    private fun menuItemSelected(menuItem: MoreMenuItem) {
        when (menuItem.type) {
            MORE_MENU_TYPE_TRAFFIC -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToTrafficMapFragment()
                )
            }
            MORE_MENU_TYPE_ALARM_CLOCK -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToAlarmFragment()
                )
            }
            MORE_MENU_TYPE_SLEEP_TIMER -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToSleepTimerDest()
                )
            }
            // The push screen receives the push_title string and null as its two arguments.
            MORE_MENU_TYPE_PUSH -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToPushTopicsFragment(
                        getString(R.string.push_title),
                        null
                    )
                )
            }
            MORE_MENU_TYPE_FAVORITES -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToFavoritesFragment()
                )
            }
            MORE_MENU_TYPE_MESSAGE -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToMessageToOe3Fragment()
                )
            }
            MORE_MENU_TYPE_ABOUT -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToAboutDest()
                )
            }
            MORE_MENU_TYPE_RATE_US -> {
                Timber.d(menuItem.title)
            }
            MORE_MENU_TYPE_PODCASTS -> {
                findNavController().navigate(
                    MoreFragmentDirections.actionMoreDestToPodcastsFragment()
                )
            }
        }
    }

    /**
     * The when in menuItemSelected compares these strings by equality, so each must be unique. If
     * two types shared a value, both items would take the first matching branch.
     */
    companion object {
        private const val MORE_MENU_TYPE_TRAFFIC = "TYPE_TRAFFIC"
        private const val MORE_MENU_TYPE_ALARM_CLOCK = "TYPE_ALARM_CLOCK"
        private const val MORE_MENU_TYPE_SLEEP_TIMER = "TYPE_SLEEP_TIMER"
        private const val MORE_MENU_TYPE_FAVORITES = "TYPE_FAVORITES"
        private const val MORE_MENU_TYPE_MESSAGE = "TYPE_MESSAGE"
        private const val MORE_MENU_TYPE_ABOUT = "TYPE_ABOUT"
        private const val MORE_MENU_TYPE_RATE_US = "TYPE_RATE_US"
        private const val MORE_MENU_TYPE_PUSH = "TYPE_PUSH"
        private const val MORE_MENU_TYPE_PODCASTS = "TYPE_PODCASTS"
    }
}
