/*
 * Maps an item's type string to its ItemType, and single throws when no id matches.
 */
package at.orf.android.ondemand.model

val BroadcastItem.itemType get() = ItemType.values().single { it.id == type }
