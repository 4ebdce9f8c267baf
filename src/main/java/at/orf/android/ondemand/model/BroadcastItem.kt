/*
 * Holds one broadcast entry and parcels it by hand, so writeToParcel and CREATOR.createFromParcel
 * must handle the same fields in the same order, and adding or moving a field means changing both.
 * Booleans travel as ints: 1 is written for true, and any nonzero value reads back as true. The
 * three DateTime values go through Serializable. The image list carries a presence flag and a
 * count before the Image entries, and isPlaying and isFavorite are the only mutable fields.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import at.orf.android.models.Image
import org.joda.time.DateTime

data class BroadcastItem(
	val id: Int,
	val broadcastDay: Int,
	val programKey: String?,
	val title: String?,
	val subtitle: String?,
	val description: String?,
	val isOnDemand: Boolean,
	val startISO: DateTime?,
	val endISO: DateTime?,
	val niceTimeISO: DateTime?,
	val selected: Boolean,
	val programTitle: String?,
	val images: List<Image>?,
	val type: String?,
	val interpreter: String?,
	val duration: Int,
	var isPlaying: Boolean,
	var isFavorite: Boolean
) : Parcelable {

	/**
	 * Builds a POD-type item from display text alone: ids and duration are zero, isOnDemand and
	 * selected are true, and a non-null imageUrl becomes a one-element image list.
	 */
	constructor(title: String?, subtitle: String?, imageUrl: String?) : this(
		0,
		0,
		null,
		title,
		subtitle,
		null,
		true,
		null,
		null,
		null,
		true,
		null,
		imageUrl?.let { listOf(Image(it)) },
		ItemType.POD.id,
		null,
		0,
		false,
		false
	)

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(id)
		dest.writeInt(broadcastDay)
		dest.writeString(programKey)
		dest.writeString(title)
		dest.writeString(subtitle)
		dest.writeString(description)
		dest.writeInt(if (isOnDemand) 1 else 0)
		dest.writeSerializable(startISO)
		dest.writeSerializable(endISO)
		dest.writeSerializable(niceTimeISO)
		dest.writeInt(if (selected) 1 else 0)
		dest.writeString(programTitle)

		// A null list writes just 0, while an empty list writes 1 then 0, so it reads back as an
		// empty list rather than null.
		images?.let {
			dest.writeInt(1)
			dest.writeInt(it.size)
			for (image in it) {
				image.writeToParcel(dest, flags)
			}
		} ?: dest.writeInt(0)
		dest.writeString(type)
		dest.writeString(interpreter)
		dest.writeInt(duration)
		dest.writeInt(if (isPlaying) 1 else 0)
		dest.writeInt(if (isFavorite) 1 else 0)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<BroadcastItem> = object : Parcelable.Creator<BroadcastItem> {
			override fun createFromParcel(parcel: Parcel): BroadcastItem {
				val id = parcel.readInt()
				val broadcastDay = parcel.readInt()
				val programKey = parcel.readString()
				val title = parcel.readString()
				val subtitle = parcel.readString()
				val description = parcel.readString()
				val isOnDemand = parcel.readInt() != 0
				val start = parcel.readSerializable() as DateTime?
				val end = parcel.readSerializable() as DateTime?
				val niceTimeISO = parcel.readSerializable() as DateTime?
				val selected = parcel.readInt() != 0
				val programTitle = parcel.readString()

				val images = if (parcel.readInt() != 0) {
					val imagesLength = parcel.readInt()
					// Reads exactly the count written, taking each entry through Image.CREATOR in
					// the order it was written.
					MutableList(imagesLength) { Image.CREATOR.createFromParcel(parcel) }
				} else null

				val type = parcel.readString()
				val interpreter = parcel.readString()
				val duration = parcel.readInt()
				val isPlaying = parcel.readInt() != 0
				val isFavorite = parcel.readInt() != 0
				return BroadcastItem(
					id,
					broadcastDay,
					programKey,
					title,
					subtitle,
					description,
					isOnDemand,
					start,
					end,
					niceTimeISO,
					selected,
					programTitle,
					images,
					type,
					interpreter,
					duration,
					isPlaying,
					isFavorite
				)
			}

			override fun newArray(size: Int): Array<BroadcastItem?> {
				return arrayOfNulls(size)
			}
		}
	}
}
