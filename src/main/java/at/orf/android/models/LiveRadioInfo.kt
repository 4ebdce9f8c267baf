/*
 * Gson maps the JSON key "cover-url" onto the cover image URL.
 */
package at.orf.android.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LiveRadioInfo(
        @Expose @SerializedName("cover-url") val coverImageUrl: String?
)
