package at.orf.android.oewa

import at.orf.analytics.oewa.OewaAnalyticsClient

/**
 * Default implementation of a bundesländer app tracker
 * baseUrl is prepended to the path to form previousPath
 * path like "sevendays/day/6"
 */
class BundeslandOewaBinding(private val oewaClient: OewaAnalyticsClient,
							private val baseUrl: String) : BundeslandAppTracker {

	private var previousPath: String = ""

	/**
	 * previousPath is stored before the visit is reported, and it keeps baseUrl while the reported
	 * screen gets only a leading slash.
	 */
	override fun trackCategory(path: String) {
		previousPath = baseUrl + "/" + path
		oewaClient.trackScreenVisit("/" + path)
	}

	/**
	 * Empty until trackCategory is first called.
	 */
	fun getPreviousPath() = previousPath
}
