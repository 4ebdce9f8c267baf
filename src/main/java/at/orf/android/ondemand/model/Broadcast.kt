/*
 * Models a broadcast with its times and its nested images, items, streams and marks. It is
 * Parcelable, so it can pass between Android components. writeToParcel and
 * Creator.createFromParcel must handle fields in exactly the same order. Each nested list is
 * written as a presence flag, then a count, then each element through its own parcel methods.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable

import at.orf.android.models.Image

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class Broadcast(val id: Int,
                     val broadcastDay: Int,
                     val programKey: String?,
                     val title: String?,
                     val subtitle: String?,
                     val description: String?,
                     val isOnDemand: Boolean,
                     val startISO: DateTime?,
                     val endISO: DateTime?,
                     val niceTimeISO: DateTime?,
                     var selected: Boolean,
                     val programTitle: String?,
                     val images: List<Image>?,
                     var items: List<BroadcastItem>?,
                     val streams: List<Stream>?,
                     val marks: List<Mark>?,
                     val pressRelease: String?,
                     val moderator: String?,
                     val akm: String?) : Parcelable {
	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(id)
		dest.writeInt(broadcastDay)
		dest.writeString(programKey)
		dest.writeString(title)
		dest.writeString(subtitle)
		dest.writeString(description)
		// Booleans are stored as 1 or 0, and the reader treats any non-zero value as true.
		dest.writeInt(if (isOnDemand) 1 else 0)
		dest.writeSerializable(startISO)
		dest.writeSerializable(endISO)
		dest.writeSerializable(niceTimeISO)
		dest.writeInt(if (selected) 1 else 0)
		dest.writeString(programTitle)
		// A leading 0 marks a null list and a 1 marks a present one. This keeps an empty list (1,
		// then size 0) distinct from null.
		if (images == null) {
			dest.writeInt(0)
		} else {
			dest.writeInt(1)
			dest.writeInt(images.size)
			images.forEach { it.writeToParcel(dest, flags) }
		}

		if (items == null) {
			dest.writeInt(0)
		} else {
			dest.writeInt(1)
			// items is a var, so it cannot be smart-cast and is unwrapped with !! instead.
			dest.writeInt(items!!.size)
			items!!.forEach { it.writeToParcel(dest, flags) }
		}

		if (streams == null) {
			dest.writeInt(0)
		} else {
			dest.writeInt(1)
			dest.writeInt(streams.size)
			streams.forEach { it.writeToParcel(dest, flags) }
		}

		if (marks == null) {
			dest.writeInt(0)
		} else {
			dest.writeInt(1)
			dest.writeInt(marks.size)
			marks.forEach { it.writeToParcel(dest, flags) }
		}

		dest.writeString(pressRelease)
		dest.writeString(moderator)
		dest.writeString(akm)
	}

	class Creator : Parcelable.Creator<Broadcast> {
		override fun createFromParcel(source: Parcel): Broadcast {
			val id = source.readInt()
			val broadcastDay = source.readInt()
			val programKey = source.readString()
			val title = source.readString()
			val subtitle = source.readString()
			val description = source.readString()
			val isOnDemand = source.readInt() != 0
			// readSerializable returns a plain Serializable, so the cast restores the DateTime
			// type, and a null stays null.
			val startISO = source.readSerializable() as DateTime?
			val endISO = source.readSerializable() as DateTime?
			val niceTimeISO = source.readSerializable() as DateTime?
			val selected = source.readInt() != 0
			val programTitle = source.readString()

			// The flag decides between null and a list. For size 0, the range 0..-1 is empty, so
			// an empty list results.
			val images = if (source.readInt() == 0) null else {
				val size = source.readInt()
				(0..(size - 1)).map { Image.CREATOR.createFromParcel(source) }
			}

			val items = if (source.readInt() == 0) null else {
				val size = source.readInt()
				(0..(size - 1)).map { BroadcastItem.CREATOR.createFromParcel(source) }
			}

			// Each Stream from the creator is forced non-null with !! to fit List<Stream>.
			val streams = if (source.readInt() == 0) null else {
				val size = source.readInt()
				(0..(size - 1)).map { Stream.CREATOR.createFromParcel(source)!! }
			}

			val marks = if (source.readInt() == 0) null else {
				val size = source.readInt()
				(0..(size - 1)).map { Mark.CREATOR.createFromParcel(source) }
			}

			val pressRelease = source.readString()
			val moderator = source.readString()
			val akm = source.readString()

			return Broadcast(id, broadcastDay, programKey, title, subtitle, description,
				isOnDemand, startISO, endISO, niceTimeISO, selected, programTitle, images, items,
				streams, marks, pressRelease, moderator, akm)
		}

		override fun newArray(size: Int) = arrayOfNulls<Broadcast>(size)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Broadcast> = Creator()
	}

	/**
	 * Both times are parsed with HH:mm:ss on the same date. The start is fixed at 00:00:00 and the
	 * end is the duration, so "00:03:25" ends 3 min 25 s after the start. A null duration leaves
	 * both times null.
	 */
	constructor(title: String?, duration: String?) : this(0, 0, null, title, null, null, true,
		if (duration == null) null else DateTimeFormat.forPattern("HH:mm:ss").parseDateTime("00:00:00"),
		if (duration == null) null else DateTimeFormat.forPattern("HH:mm:ss").parseDateTime(duration),
		null, true, null, null, null, null, null, null, null, null)
}
