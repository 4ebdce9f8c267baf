/*
 * Fragment helpers that show short snackbars for network and permission errors, anchored to the
 * nav host view, and that start external activities without crashing.
 */
package at.orf.android.util

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.fragment.app.Fragment
import at.orf.android.R
import com.google.android.material.snackbar.Snackbar

fun Fragment.networkError() {
    // Nothing is shown while the fragment has no activity.
    activity?.apply {
        Snackbar.make(findViewById(R.id.my_nav_host_fragment), resources.getString(R.string.no_network), Snackbar.LENGTH_SHORT).show()
    }
}

fun Fragment.permissionDenied() {
    activity?.apply {
        Snackbar.make(findViewById(R.id.my_nav_host_fragment), resources.getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show()
    }
}

/**
 * Starts another app's activity; a link that no installed app handles is ignored.
 */
fun Fragment.startExternal(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}
