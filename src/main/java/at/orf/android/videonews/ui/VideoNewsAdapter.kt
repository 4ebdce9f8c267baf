/*
 * Shows a fixed list of VideoNews in a RecyclerView, one VideoNewsHolder per row, and passes the
 * click callback to each holder.
 */
package at.orf.android.videonews.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.videonews.models.VideoNews

class VideoNewsAdapter(private val dataSet: List<VideoNews>,
                       private val clickCallback: (String) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VideoNewsHolder).bind(dataSet[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            VideoNewsHolder.create(parent, clickCallback)

    override fun getItemCount(): Int = dataSet.size
}
