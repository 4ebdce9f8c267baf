/*
 * Reads the app's package name from PackageManager and returns an empty string if the lookup
 * throws.
 */
package at.orf.android

import android.content.Context

class Helper(val mContext: Context) {
    val applicationId: String
        get() {
            return try {
                val pInfo =
                    mContext.packageManager.getPackageInfo(mContext.packageName, 0)
                pInfo.packageName
            } catch (e: Exception) {
                ""
            }
        }
}
