// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry here
// serves.
package de.infonline.lib

/**
 * A view event as the pseudonym session logs it: the category is the content path.
 */
data class IOLViewEvent(
    val type: IOLViewEventType,
    val category: String?,
    val comment: String?,
) {
    enum class IOLViewEventType {
        Appeared,
        Refreshed,
        Disappeared,
    }
}
