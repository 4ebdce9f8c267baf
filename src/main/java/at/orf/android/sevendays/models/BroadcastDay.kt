/*
 * Groups a list of broadcasts with an optional date and a day number.
 */
package at.orf.android.sevendays.models

import at.orf.android.ondemand.model.Broadcast
import org.joda.time.DateTime

data class BroadcastDay(val dateISO: DateTime?, val day: Int, val broadcasts: List<Broadcast>?)
