// Stand-in for the INFOnline IOMB measurement library (de.infonline.lib.iomb), which no registry
// here serves.
package de.infonline.lib.iomb

/**
 * A view event as a Measurement logs it: the category is the content path.
 */
data class IOLViewEvent(
    val type: IOLViewEventType,
    val category: String? = null,
    val comment: String? = null,
) {
    enum class IOLViewEventType {
        Appeared,
        Refreshed,
        Disappeared,
    }
}
