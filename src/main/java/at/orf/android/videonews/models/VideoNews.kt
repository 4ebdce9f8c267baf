/*
 * Holds one video news item; only videoUrl is non-null, other fields may be missing.
 */
package at.orf.android.videonews.models

import at.orf.android.podcasts.models.Image
import org.joda.time.DateTime

data class VideoNews(
        val title: String?,
        val date: DateTime?,
        val image: Image?,
        val videoUrl: String
)
