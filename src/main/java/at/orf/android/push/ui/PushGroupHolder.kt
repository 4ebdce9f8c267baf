/*
 * Shows one push topic as a tappable row with its name and an optional description. bind() stores
 * the topic in a field. The click listener, set once in init, reads that field when the row is
 * tapped, so a recycled holder reports the topic it was last bound to.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.databinding.ItemPushGroupBinding
import at.orf.android.push.models.PushTopic

class PushGroupHolder(val binding: ItemPushGroupBinding, private val clickCallback: (PushTopic) -> Unit) : RecyclerView.ViewHolder(binding.root) {

    /**
     * bind() must set this before any click, or a tap on a never-bound holder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pushTopic: PushTopic

    init {
        binding.root.setOnClickListener { clickCallback(pushTopic) }
    }

    fun bind(pushTopic: PushTopic) {
        this.pushTopic = pushTopic

        setName()
        setDescription()
    }

    private fun setName() {
        binding.name.text = pushTopic.name
    }


    private fun setDescription() {
        // Null and "" both hide the view. The text is set only when the view is shown, so a hidden
        // view keeps its old text.
        if (pushTopic.description.isNullOrEmpty()) {
            binding.description.visibility = View.GONE

        } else {
            binding.description.text = pushTopic.description
            binding.description.visibility = View.VISIBLE
        }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (PushTopic) -> Unit): PushGroupHolder {
            val binding = ItemPushGroupBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return PushGroupHolder(binding, clickCallback)
        }
    }

}
