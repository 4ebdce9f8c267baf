/*
 * Wraps a list of traffic items, and the list itself may be null.
 */
package at.orf.android.traffic.models

data class TrafficInfo(
    val trafficItems: List<TrafficItem>?
)
