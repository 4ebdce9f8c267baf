/*
 * Holds a stream's alias, title, loop stream id and start and end times, and writes them to a
 * Parcel and rebuilds them in the same field order.
 */
package at.orf.android.ondemand.model

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime

data class Stream(val alias: String?,
                  val title: String?,
                  val loopStreamId: String?,
                  val startISO: DateTime?,
                  val endISO: DateTime?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(alias)
        writeString(title)
        writeString(loopStreamId)
        writeSerializable(startISO)
        writeSerializable(endISO)
    }

    @Suppress("DEPRECATION")
    class Creator : Parcelable.Creator<Stream?> {

        override fun createFromParcel(parcel: Parcel): Stream = with(parcel) {
            // Reads must keep writeToParcel's order of three strings, then two serialized
            // DateTimes, because reordering either side shifts every later field.
            Stream(readString(), readString(), readString(), readSerializable() as DateTime?, readSerializable() as DateTime?)
        }

        override fun newArray(size: Int): Array<Stream?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Stream?> = Creator()
    }
}
