/*
 * Shows broadcasts as rows of start time, title and moderator. The list is fixed when the adapter
 * is built, so new data needs a new adapter, as StudioFragment does on each successful load.
 */
package at.orf.android.studio

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.databinding.ItemOndemandBroadcastBinding
import at.orf.android.ondemand.model.Broadcast

class StudioAdapter(private val dataSet: List<Broadcast>) : RecyclerView.Adapter<StudioAdapter.BroadcastViewHolder>() {

    class BroadcastViewHolder(val binding: ItemOndemandBroadcastBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(broadcast: Broadcast) {
            // The Joda pattern gives a 24-hour time, for example 14:05; a null start sets null
            // text, so the time stays empty.
            binding.time.text = broadcast.startISO?.toString("HH:mm")
            binding.title.text = broadcast.title
            // The description view shows the moderator.
            binding.description.text = broadcast.moderator
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BroadcastViewHolder {
        // attachToParent is false because RecyclerView adds the item view itself.
        return BroadcastViewHolder(ItemOndemandBroadcastBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: BroadcastViewHolder, position: Int) {
        holder.bind(dataSet[position])
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
