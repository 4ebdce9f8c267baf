package at.orf.android.more.models

import androidx.annotation.DrawableRes

/**
 * A menu entry; fullRow picks both the layout and the grid span, and type selects the click
 * action.
 */
data class MoreMenuItem(
    /**
     * True if the item should span a full row in the grid.
     */
    val fullRow: Boolean,
    val type: String,
    val title: String,

    @DrawableRes val iconResId: Int?
)
