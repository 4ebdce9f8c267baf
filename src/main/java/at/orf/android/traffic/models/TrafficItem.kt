/*
 * Describes one traffic report; every field is nullable, so readers must handle any missing value.
 */
package at.orf.android.traffic.models

data class TrafficItem(
    val id: Int?,
    val district: String?,
    val text: String?,
    val street: String?,
    val eventCode: Int?,
    val eventImage: String?,
    val coordinates: List<Coordinate>?,
    val isHeadline: Boolean?,
)
