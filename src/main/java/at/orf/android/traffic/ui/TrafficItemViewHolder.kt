/*
 * Binds one traffic item to a row layout. The street, description and district views are each
 * hidden when their value is null or empty, and Glide loads the event image into the icon. bind
 * stores the item first because every setter reads that field.
 */
package at.orf.android.traffic.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemTrafficItemBinding
import at.orf.android.traffic.models.TrafficItem
import com.bumptech.glide.Glide

class TrafficItemViewHolder(val binding: ItemTrafficItemBinding) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Stays null until bind is called; a null item makes each setter hide its view.
     */
    private var trafficItem: TrafficItem? = null

    fun bind(trafficItem: TrafficItem?) {
        this.trafficItem = trafficItem
        setStreet()
        setDescription()
        setDistrict()
        setIcon()
    }

    private fun setStreet() {
        // Visibility is set on every bind, so a recycled row shows or hides each field afresh for
        // the new item.
        if (trafficItem?.street.isNullOrEmpty()) {
            binding.street.visibility = View.GONE
            return
        }

        binding.street.text = trafficItem?.street
        binding.street.visibility = View.VISIBLE
    }

    private fun setDescription() {
        if (trafficItem?.text.isNullOrEmpty()) {
            binding.description.visibility = View.GONE
            return
        }

        binding.description.text = trafficItem?.text
        binding.description.visibility = View.VISIBLE
    }

    private fun setDistrict() {
        if (trafficItem?.district.isNullOrEmpty()) {
            binding.district.visibility = View.GONE
            return
        }

        binding.district.text = trafficItem?.district
        binding.district.visibility = View.VISIBLE
    }

    private fun setIcon() {
        val eventImage = trafficItem?.eventImage ?: return

        Glide
            .with(itemView.context)
            .load(eventImage)
            .into(binding.icon)
    }

    companion object {
        /**
         * Inflates without attaching to the parent, because RecyclerView adds the row itself.
         */
        fun create(parent: ViewGroup) = TrafficItemViewHolder(ItemTrafficItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }
}
