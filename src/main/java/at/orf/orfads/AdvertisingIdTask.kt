package at.orf.orfads

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Looks up the advertising id off the main thread (Google's client must not run on it) and hands
 * the result to the listener on the main thread. Any failure of the lookup gives a null id.
 */
class AdvertisingIdTask(context: Context, private val listener: OnAdvertisingIdFinished) {

    interface OnAdvertisingIdFinished {
        fun onAdvertisingIdFinished(advertisingInfo: AdvertisingInfo)
    }

    // The application context, so that the lookup does not hold on to an activity.
    private val context: Context = context.applicationContext ?: context

    fun execute() {
        // Each call starts its own thread, so two calls mean two lookups and two callbacks.
        Thread {
            val advertId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (e: Exception) {
                null
            }
            // The listener always runs on the main looper, whether or not the lookup failed.
            Handler(Looper.getMainLooper()).post {
                listener.onAdvertisingIdFinished(AdvertisingInfo(advertId))
            }
        }.start()
    }
}
