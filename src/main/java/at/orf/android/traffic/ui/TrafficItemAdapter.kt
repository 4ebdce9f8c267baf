/*
 * Shows a fixed list of traffic items in a RecyclerView, with one TrafficItemViewHolder per row
 * bound to the item at its position.
 */
package at.orf.android.traffic.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.traffic.models.TrafficItem

class TrafficItemAdapter(private val trafficItems: List<TrafficItem>)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast holds because onCreateViewHolder creates nothing but TrafficItemViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TrafficItemViewHolder).bind(trafficItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder  = TrafficItemViewHolder.create(parent)

    override fun getItemCount() = trafficItems.size
}
