/*
 * Lists the two Mark type strings for a segment's start and end.
 */
package at.orf.android.ondemand.model

enum class MarkType(val id: String) {
    MARK_IN("in"),
    MARK_OUT("out");
}
