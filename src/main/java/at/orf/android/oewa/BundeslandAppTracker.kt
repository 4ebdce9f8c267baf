/*
 * Declares the one call that tracks a screen path.
 */
package at.orf.android.oewa

interface BundeslandAppTracker {
	fun trackCategory(path: String)
}
