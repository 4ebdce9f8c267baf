/*
 * Renders a push topic row with a subscription switch and a loading indicator, and only one of the
 * two is visible at a time. bind() detaches the switch listener, applies the name, description,
 * checked state and loading state, and then reattaches the listener. Changes made in code during
 * binding therefore never reach the callback. A user toggle fires the callback once and then
 * detaches the listener until the next bind.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.databinding.ItemPushItemBinding
import at.orf.android.push.models.PushTopic

class PushItemHolder(val binding: ItemPushItemBinding, private val clickCallback: (PushTopic) -> Unit) : RecyclerView.ViewHolder(binding.root) {

    private lateinit var pushTopic: PushTopic

    fun bind(pushTopic: PushTopic) {
        this.pushTopic = pushTopic

        // Removing the listener first matters because setting isChecked with a listener attached
        // would report the topic as if the user had toggled it.
        removeListener()
        setName()
        setDescription()
        setSubscribed()
        setLoading()
        addListener()
    }

    fun addListener() {
        // Both listener arguments are ignored. The callback gets the bound topic and must work out
        // the new state itself. Removing the listener afterwards ignores any further toggles until
        // this holder is bound again.
        binding.subscribe.setOnCheckedChangeListener { _, _ ->
            clickCallback(pushTopic)
            removeListener()
        }
    }

    fun removeListener() {
        binding.subscribe.setOnCheckedChangeListener(null)
    }

    private fun setDescription() {
        if (pushTopic.description.isNullOrEmpty()) {
            binding.description.visibility = View.GONE

        } else {
            binding.description.text = pushTopic.description
            binding.description.visibility = View.VISIBLE
        }
    }

    private fun setName() {
        binding.name.text = pushTopic.name
    }

    private fun setSubscribed() {
        // A null isSubscribed leaves the switch in whatever checked state the recycled view
        // already had.
        pushTopic.isSubscribed?.let { binding.subscribe.isChecked = it }
    }

    private fun setLoading() {
        if (pushTopic.isLoading) {
            // INVISIBLE rather than GONE keeps the switch's space, so the row does not shift while
            // loading.
            binding.subscribe.visibility = View.INVISIBLE
            binding.loading.visibility = View.VISIBLE
        } else {
            binding.subscribe.visibility = View.VISIBLE
            binding.loading.visibility = View.INVISIBLE
        }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: (PushTopic) -> Unit): PushItemHolder {
            val binding = ItemPushItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )

            return PushItemHolder(binding, clickCallback)
        }
    }

}
