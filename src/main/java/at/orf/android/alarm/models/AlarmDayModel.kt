/*
 * Holds one weekday slot of an alarm and whether it is switched on, and can be passed through a
 * Parcel. createFromParcel reads the day and then the flag, in the same order that writeToParcel
 * writes them.
 */
package at.orf.android.alarm.models

import android.os.Parcel
import android.os.Parcelable

class AlarmDayModel(val day: Int, var enabled: Boolean) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(day)
        // The flag is stored as an int, and when read back any nonzero value counts as true.
        parcel.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AlarmDayModel> {
        override fun createFromParcel(parcel: Parcel): AlarmDayModel {
            return AlarmDayModel(parcel.readInt(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<AlarmDayModel?> {
            return arrayOfNulls(size)
        }
    }

}
