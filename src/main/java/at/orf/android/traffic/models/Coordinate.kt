/*
 * Holds one point, longitude first; either axis defaults to 0.0 when omitted.
 */
package at.orf.android.traffic.models

data class Coordinate(
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
)
