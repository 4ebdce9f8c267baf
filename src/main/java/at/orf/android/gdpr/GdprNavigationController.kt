/*
 * Swaps GDPR screens into the host activity's container view, replacing whatever fragment is
 * there. Each navigate call opens and commits its own transaction. Only the overview is shown
 * without a back-stack entry, so it acts as the root. Every other screen is pushed, so Back
 * returns to the screen before it.
 */
package at.orf.android.gdpr

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import at.orf.android.R

class GdprNavigationController(activity: FragmentActivity?) {

    private val fragmentManager: FragmentManager?
    private val containerId = R.id.container

    init {
        // With a null activity the manager stays null, and every navigate call then does nothing.
        fragmentManager = activity?.supportFragmentManager
    }

    fun navigateToOverview() {
        fragmentManager?.beginTransaction()
            ?.replace(containerId, GdprOverviewFragment.create())
            ?.commit()
    }

    fun navigateToSocialMedia() {
        fragmentManager?.beginTransaction()
            ?.replace(containerId, GdprSocialMediaFragment.create())
            ?.addToBackStack(null)
            ?.commit()
    }

    fun navigateToCookiesOverview() {
        fragmentManager?.beginTransaction()
            ?.replace(containerId, GdprCookiesOverviewFragment())
            ?.addToBackStack(null)
            ?.commit()
    }

    fun navigateToCookies() {
        fragmentManager?.beginTransaction()
            ?.replace(containerId, GdprCookieFragment())
            ?.addToBackStack(null)
            ?.commit()
    }

    fun navigateToReadGdpr() {
        navigateToReadGdpr(null)
    }

    fun navigateToReadGdpr(url: String?) {
        fragmentManager?.beginTransaction()
            ?.replace(containerId, GdprReadFragment.create(url))
            ?.addToBackStack(null)
            ?.commit()
    }

}
