/*
 * A day toggle view that inflates its own layout and shows the label from its android:text
 * attribute. It swaps its background and text colour when updateState sets a new state, and its
 * owner reads checked to learn the current state.
 */
package at.orf.android.alarm.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import at.orf.android.R
import at.orf.android.databinding.CheckboxDayBinding

class DayCheckbox(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val binding: CheckboxDayBinding = CheckboxDayBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Assigning this directly leaves the colours unchanged; only updateState keeps the flag and
     * the look in step.
     */
    var checked: Boolean = false

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.DayCheckbox)
        try {
            val day = typedArray.getText(R.styleable.DayCheckbox_android_text)
            binding.checkboxDayName.text = day
        } finally {
            // Recycling in finally returns the TypedArray even if reading the text throws.
            typedArray.recycle()
        }

    }

    fun updateState(isChecked: Boolean) {
        checked = isChecked
        if (isChecked) {
            binding.checkboxBackground.setBackgroundResource(R.drawable.checkbox_day_checked)
            binding.checkboxDayName.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            binding.checkboxBackground.setBackgroundResource(R.drawable.checkbox_day_unchecked)
            binding.checkboxDayName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }
}
