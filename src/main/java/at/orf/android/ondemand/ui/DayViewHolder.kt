/*
 * Binds one day of the days strip to its weekday and date and marks whether it is the chosen day.
 * The holder remembers the bound day, and the click listener set once in init passes that day,
 * which is null only before the first bind.
 */
package at.orf.android.ondemand.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.R
import at.orf.android.databinding.ItemOndemandDayBinding
import at.orf.android.sevendays.models.BroadcastDay

/**
 * One entry of the days strip; a tap hands the bound day to the callback.
 */
class DayViewHolder(val binding: ItemOndemandDayBinding, callback: (BroadcastDay?) -> Unit) : RecyclerView.ViewHolder(binding.root) {
    private var broadcastDay: BroadcastDay? = null

    init {
        binding.root.setOnClickListener { callback(broadcastDay) }
    }

    fun bind(broadcastDay: BroadcastDay) {
        this.broadcastDay = broadcastDay
        // EE gives the short weekday name and d.MM. the date, e.g. 5.03. for the fifth of March; a
        // null date clears both texts.
        binding.dayName.text = broadcastDay.dateISO?.toString("EE")
        binding.dayDate.text = broadcastDay.dateISO?.toString("d.MM.")
    }

    fun selectedBroadcastDay(selectedBroadcastDay: BroadcastDay?) {
        // Days are compared by their day value, not as objects, so a newly loaded copy of the
        // chosen day still counts as selected; a null selection marks no day.
        val selected = selectedBroadcastDay != null && selectedBroadcastDay.day == broadcastDay?.day
        binding.root.isSelected = selected
        // Resource 0 removes the background, so an unselected day shows no border.
        binding.root.setBackgroundResource(if (selected) R.drawable.border else 0)
    }

    companion object {
        fun create(parent: ViewGroup, callback: (BroadcastDay?) -> Unit): DayViewHolder {
            val binding = ItemOndemandDayBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DayViewHolder(binding, callback)
        }
    }
}
