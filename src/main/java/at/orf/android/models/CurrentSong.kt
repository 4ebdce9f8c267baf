package at.orf.android.models

import android.os.Parcel
import android.os.Parcelable
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.util.stripHTML

/**
 * Parcel layout: presence flag for broadcast, then broadcast, presence flag for item, then item,
 * then forced as 0 or 1.
 */
class CurrentSong(val broadcast: Broadcast?, val item: BroadcastItem?, val forced: Boolean) : Parcelable{
    var title = item?.title
    var interpreter = item?.interpreter
    var subtitle = item?.subtitle
    /**
     * Must stay below title, interpreter and subtitle and above init, since property initializers
     * and init blocks run in declaration order.
     */
    var itemImageUrl: String? = getImageUrl()
    /**
     * Takes the last version of the first image whose category is "imgmod"; null if that image
     * has an empty versions list.
     */
    var moderatorImageUrl: String? = broadcast?.images?.firstOrNull { img -> img.category == "imgmod" }?.versions?.lastOrNull()?.path

    /**
     * Item images win; broadcast images are used only when the item gives null or an empty path.
     */
    private fun getImageUrl(): String? {
        var imageUrl = getImageUrlFromImages(item?.images)
        if (imageUrl != null && !imageUrl.isEmpty()) {
            return imageUrl
        }

        imageUrl = getImageUrlFromImages(broadcast?.images)
        return imageUrl
    }

    private fun getImageUrlFromImages(imgs: List<Image>?): String? {
        val versions = imgs?.firstOrNull()?.versions

        // Only the first image is searched, and only its first version with width 434 or 400
        // counts.
        val wideImage = versions?.firstOrNull { version -> version.width == 434 || version.width == 400 }
        //Without a 434px or 400px version that has a path, we use the base image

        if (wideImage != null && !wideImage.path.isNullOrEmpty()) {
            return wideImage.path
        } else {
            // An empty versions list gives null.
            return versions?.firstOrNull()?.path
        }
    }

    init {
        // Without an interpreter, the stripped subtitle is shown in its place
        if (interpreter.isNullOrEmpty() && !title.isNullOrEmpty() && !subtitle.isNullOrEmpty()) {
            // Needs both title and subtitle, so a subtitle alone never fills in the interpreter.
            interpreter = subtitle?.stripHTML()
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CurrentSong> = object : Parcelable.Creator<CurrentSong> {
            override fun createFromParcel(source: Parcel): CurrentSong = CurrentSong(
                    if (source.readInt() == 0) null else Broadcast.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null else BroadcastItem.CREATOR.createFromParcel(source),
                    source.readInt() != 0
            )

            override fun newArray(size: Int): Array<CurrentSong?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int = 0

    /**
     * Order must match createFromParcel exactly, or later fields read shifted data.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (broadcast == null) {
            writeInt(0)
        } else {
            writeInt(1)
            broadcast.writeToParcel(this, flags)
        }
        if (item == null) {
            writeInt(0)
        } else {
            writeInt(1)
            item.writeToParcel(this, flags)
        }
        writeInt((if (forced) 1 else 0))
    }
}
