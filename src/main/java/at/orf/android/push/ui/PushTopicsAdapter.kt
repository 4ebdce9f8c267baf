/*
 * Lays out a list with a description row at position 0, an optional last-messages row at position
 * 1 and then one row per topic. A topic gets a single-item row or a group row depending on whether
 * it has child topics. getItemViewType, onBindViewHolder and getItemCount all apply the same
 * offset of one or two header rows to map list positions onto dataSet indices. The click callbacks
 * are handed to the holders when they are created. showLoading and hideLoading change matching
 * topics in place and then redraw the whole list.
 */
package at.orf.android.push.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.push.models.PushTopic

class PushTopicsAdapter(
    private val addLastMessages: Boolean,
    private val description: String?,
    private val dataSet: List<PushTopic>,
    private val topicItemClicked: (pushTopic: PushTopic) -> Unit,
    private val topicGroupClicked: (topic: PushTopic) -> Unit,
    private val lastMessagesClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // We shift the position of the topics if we add the last messages header item
        val topicPos = if (hasLastMessagesHeader()) position - 2 else position - 1
        when (getItemViewType(position)) {
            R.layout.item_push_item -> (holder as PushItemHolder).bind(dataSet[topicPos])
            R.layout.item_push_group -> (holder as PushGroupHolder).bind(dataSet[topicPos])
            // The last-messages row has nothing to bind; its click handler is already attached in
            // create.
            R.layout.item_last_push_message -> holder as LastPushMessageHolder
            R.layout.item_push_description -> (holder as PushDescriptionHolder).bind(description)
        }
    }

    /**
     * View types are layout resource ids, so each value returned by getItemViewType selects the
     * matching holder here; any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.item_push_item -> PushItemHolder.create(parent, topicItemClicked)
            R.layout.item_push_group -> PushGroupHolder.create(parent, topicGroupClicked)
            R.layout.item_last_push_message -> LastPushMessageHolder.create(
                parent,
                lastMessagesClicked
            )
            R.layout.item_push_description -> PushDescriptionHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }

    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> R.layout.item_push_description
        position == 1 && hasLastMessagesHeader() -> R.layout.item_last_push_message
        else -> {
            // We shift the position of the topics if we add the last messages header item
            val topicPos = if (hasLastMessagesHeader()) position - 2 else position - 1
            // Null or empty childTopics means a leaf that toggles a subscription; otherwise the
            // row is a group that opens its children.
            if (dataSet[topicPos].childTopics.isNullOrEmpty()) R.layout.item_push_item else R.layout.item_push_group
        }
    }

    override fun getItemCount(): Int = when {
        hasLastMessagesHeader() -> dataSet.size + 2 // + description + last messages item
        else -> dataSet.size + 1 // + description
    }

    private fun hasLastMessagesHeader() = addLastMessages

    /**
     * Every topic whose id matches is updated, and the list redraws even when none matches,
     * because only the topic objects are changed and no positions are tracked.
     */
    fun showLoading(topicId: String, isSubscribed: Boolean) {
        dataSet.forEach {
            if (it.id == topicId) {
                it.isLoading = true
                it.isSubscribed = isSubscribed
            }
        }
        notifyDataSetChanged()
    }

    fun hideLoading(topicId: String, isSubscribed: Boolean) {
        dataSet.forEach {
            if (it.id == topicId) {
                it.isLoading = false
                it.isSubscribed = isSubscribed
            }
        }
        notifyDataSetChanged()
    }
}
