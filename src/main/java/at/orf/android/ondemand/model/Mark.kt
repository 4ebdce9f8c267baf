package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime

/**
 * A timeline mark for a timestampOffset
 *
 * @property type "in" or "out" to define whether the mark declares the beginning or end
 * @property timestampISO DateTime timestamp
 */
data class Mark(
		val type: String?,
		val timestampISO: DateTime?,
		val timestampOffset: Int
) : Parcelable {

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The write order of type, timestamp and offset must match the read order in createFromParcel.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(type)
		dest.writeSerializable(timestampISO)
		dest.writeInt(timestampOffset)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Mark> = object : Parcelable.Creator<Mark> {
			// The arguments are evaluated left to right, which keeps these reads in the same order
			// as writeToParcel.
			override fun createFromParcel(parcel: Parcel): Mark {
				return Mark(
					parcel.readString(),
					parcel.readSerializable() as DateTime?,
					parcel.readInt()
				)
			}

			override fun newArray(size: Int): Array<Mark?> {
				return arrayOfNulls(size)
			}
		}
	}
}
