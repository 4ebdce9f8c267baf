/*
 * Describes a push topic that can nest child topics and is Parcelable through @Parcelize, and
 * isSubscribed and isLoading are mutable so its state can change in place.
 */
package at.orf.android.push.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class PushTopic(val id: String?,
                     val key: String?,
                     val name: String?,
                     val description: String?,
                     var isSubscribed: Boolean?,
                     val parentTopicId: String?,
                     val childTopics: List<PushTopic>?,
                     var isLoading: Boolean = false) : Parcelable
