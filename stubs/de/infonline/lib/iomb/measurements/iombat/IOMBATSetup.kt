// Stand-in for the INFOnline IOMB measurement library (de.infonline.lib.iomb), which no registry
// here serves.
package de.infonline.lib.iomb.measurements.iombat

data class IOMBATSetup(
    val baseURL: String,
    val offerIdentifier: String,
)
