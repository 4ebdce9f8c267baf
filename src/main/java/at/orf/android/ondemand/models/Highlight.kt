/*
 * Plain data holder for a featured item; every field but id may be null, and it has no behaviour
 * of its own.
 */
package at.orf.android.ondemand.models

import at.orf.android.models.Image
import org.joda.time.DateTime

data class Highlight(val entity: String?,
                     val id: Int,
                     val title: String?,
                     val text: String?,
                     val programKey: String?,
                     val broadcastDay: Int?,
                     val target: String?,
                     val expiryISO: DateTime?,
                     val images: List<Image>?)
