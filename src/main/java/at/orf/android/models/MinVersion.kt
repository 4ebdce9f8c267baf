/*
 * Gson fills the minimum version code and the update message from the JSON keys "min" and
 * "message".
 */
package at.orf.android.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MinVersion(
        @Expose @SerializedName("min") val minimumVersionCode: Int,
        @Expose @SerializedName("message") val updateMessage: String?
)
