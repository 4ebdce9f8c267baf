package at.orf.toolbox.android

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Apply edge-to-edge padding to the top of the view.
 */
fun View.applyEdgeToEdgeTopPadding() {
    // Replaces any existing insets listener and sets left, right and bottom padding to zero.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Apply the top inset as padding
        v.setPadding(0, systemBars.top, 0, 0)


        // Insets are returned unconsumed so child views still receive them.
        insets
    }
}
