/*
 * Waits for the traffic items, then draws them as markers once map_view has a size. showMarkers
 * first clears the frame, then computes the longitude and latitude bounds of the placed items and
 * positions each marker linearly between them. The options menu switches to the list screen.
 */
package at.orf.android.traffic.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.android.R
import at.orf.android.api.Status
import at.orf.android.databinding.FragmentTrafficMapBinding
import at.orf.android.traffic.models.TrafficItem
import at.orf.android.util.networkError
import com.bumptech.glide.Glide
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * No map package runs here, so map_view is a plain frame: each item gets one marker at its first
 * coordinate, scaled into the frame by the bounds of all items.
 */
class TrafficMapFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private var _binding: FragmentTrafficMapBinding? = null

    private val trafficViewModel: TrafficViewModel by viewModel()

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTrafficMapBinding.inflate(inflater, container, false)
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // There is no spinner here; LOADING and null resources are ignored.
        trafficViewModel.trafficItems.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.ERROR -> networkError()
                // doOnLayout runs at once if mapView is already laid out, otherwise after its next
                // layout, so showMarkers reads a real width and height.
                Status.SUCCESS -> resource.data?.let { items -> binding.mapView.doOnLayout { showMarkers(items) } }
                else -> {}
            }
        }
    }

    private fun showMarkers(trafficItems: List<TrafficItem>) {
        // Items with null or empty coordinates get no marker; placed and coordinates share
        // indices, so coordinates[i] belongs to placed[i].
        val placed = trafficItems.filter { !it.coordinates.isNullOrEmpty() }
        val coordinates = placed.map { it.coordinates!!.first() }
        // With nothing placed, the bounds fall back to 0.0, and no marker reads them.
        val minLongitude = coordinates.minOfOrNull { it.longitude } ?: 0.0
        val maxLongitude = coordinates.maxOfOrNull { it.longitude } ?: 0.0
        val minLatitude = coordinates.minOfOrNull { it.latitude } ?: 0.0
        val maxLatitude = coordinates.maxOfOrNull { it.latitude } ?: 0.0
        // A 32 dp marker in pixels; for example, a density of 2.0 gives 64.
        val size = (32 * resources.displayMetrics.density).toInt()
        // Old markers are removed so that a repeated success does not stack new markers on top of
        // them.
        binding.mapView.removeAllViews()
        placed.forEachIndexed { i, trafficItem ->
            val marker = ImageView(requireContext())
            marker.contentDescription = trafficItem.street
            binding.mapView.addView(marker, FrameLayout.LayoutParams(size, size))
            // West to east runs left to right, north to south top to bottom; one point sits in the middle.
            marker.x = (fraction(coordinates[i].longitude, minLongitude, maxLongitude) * (binding.mapView.width - size)).toFloat()
            // Latitude is inverted so that north is at the top; for example, a latitude of 47.25
            // with bounds 47.0 to 48.0 gives a fraction of 0.25 and y = 0.75 × (height − size).
            // Subtracting size keeps the marker inside the frame.
            marker.y = ((1 - fraction(coordinates[i].latitude, minLatitude, maxLatitude)) * (binding.mapView.height - size)).toFloat()
            // Glide ties the load to this fragment's lifecycle.
            Glide.with(this).load(trafficItem.eventImage).into(marker)
        }
    }

    /**
     * Maps value to 0 to 1 between min and max; for example, 16.5 between 16 and 17 gives 0.5.
     * Equal bounds give 0.5, which avoids dividing by zero.
     */
    private fun fraction(value: Double, min: Double, max: Double) = if (max > min) (value - min) / (max - min) else 0.5

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_traffic, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than the list item go to the default handling.
        if (item.itemId != R.id.action_traffic_list) {
            return super.onOptionsItemSelected(item)
        }
        // Navigates to the list screen by action id, with no arguments.
        findNavController().navigate(R.id.action_traffic_map_dest_to_trafficListFragment)
        return true
    }
}
