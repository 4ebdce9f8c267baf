/*
 * Holds one push message, and every field is nullable, so readers must handle any missing value.
 */
package at.orf.android.push.models

import org.joda.time.DateTime

data class PushMessage(
    val id: String?,
    val creationDate: DateTime?,
    val utcDateTimeToSend: String?,
    val title: String?,
    val content: String?,
    val imageUrl: String?,
    val urlName: String?,
    val url: String?,
    val topicKey: String?)
