/*
 * Inflates a one-text row and shows an optional description in it. The text view is hidden
 * entirely when the description is null.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.databinding.ItemPushDescriptionBinding

class PushDescriptionHolder(val binding: ItemPushDescriptionBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(description: String?) {
        // Only null reaches the GONE branch. An empty string is not null, so it is still shown as
        // a visible but blank title.
        description?.let {
            binding.title.text = it
            binding.title.visibility = View.VISIBLE
        } ?: binding.title.run {
            visibility = View.GONE
        }
    }

    companion object {
        fun create(parent: ViewGroup): PushDescriptionHolder {
            val binding = ItemPushDescriptionBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return PushDescriptionHolder(binding)
        }
    }

}
