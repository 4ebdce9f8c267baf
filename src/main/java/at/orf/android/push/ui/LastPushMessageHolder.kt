/*
 * Wraps the item_last_push_message layout in a RecyclerView view holder. Tapping anywhere on the
 * row runs the caller's callback. The holder binds no data, so the row shows only what the layout
 * contains.
 */
package at.orf.android.push.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import at.orf.android.R

class LastPushMessageHolder(view: View, private val clickCallback: () -> Unit) : RecyclerView.ViewHolder(view) {

    init {
        itemView.setOnClickListener { clickCallback() }
    }

    companion object {
        fun create(parent: ViewGroup, clickCallback: () -> Unit): LastPushMessageHolder {
            // attachToRoot is false so that RecyclerView adds the view to the parent itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_last_push_message, parent, false)

            return LastPushMessageHolder(view, clickCallback)
        }
    }
}
