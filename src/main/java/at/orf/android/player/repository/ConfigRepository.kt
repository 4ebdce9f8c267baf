/*
 * Fetches a remote JSON config through RabApi and caches its stream server URLs and its OEWA and
 * Didomi settings in SharedPreferences. The three getters read those cached URLs and fall back to
 * bundled string resources while nothing has been stored. So getters only return remote values
 * after at least one successful loadConfig. Non-2xx responses are only logged. Exceptions thrown
 * by getConfig are not caught here and reach the caller.
 */
package at.orf.android.player.repository

import android.content.Context
import android.content.SharedPreferences

import at.orf.android.R
import at.orf.android.api.RabApi

import timber.log.Timber

private const val CONFIG_DEV_URL = "https://config-test.example/configs/bl/"

private const val CONFIG_LIVE_URL = "https://config.example/configs/bl/"

/**
 * loadConfig reads an override base URL from this key and uses the live URL when it is absent.
 */
private const val KEY_CONFIG_BASEURL = "KEY_CONFIG_BASEURL"

private const val KEY_AUDIO_STREAM_SERVER = "KEY_AUDIO_STREAM_SERVER"

private const val KEY_ON_DEMAND_AUDIO_STREAM_SERVER = "KEY_ON_DEMAND_AUDIO_STREAM_SERVER"

private const val KEY_SHOUTCAST_AUDIO_STREAM_SERVER = "KEY_SHOUTCAST_AUDIO_STREAM_SERVER"

/**
 * Unlike the stream server keys, the OEWA keys are public, so code outside this file can use them
 * to look up the stored values.
 */
const val KEY_OEWA_ENABLED = "KEY_OEWA_ENABLED"

const val KEY_OEWA_BASECONTENTPATH = "KEY_OEWA_BASECONTENTPATH"

const val KEY_OEWA_OFFERID = "KEY_OEWA_OFFERID"

const val KEY_OEWA_FORCE_CUSTOM_CONSENT = "KEY_OEWA_FORCE_CUSTOM_CONSENT"

const val KEY_OEWA_IOMB_BASEURL = "KEY_OEWA_IOMB_BASEURL"

private const val KEY_DIDOMI_ENABLED = "KEY_DIDOMI_ENABLED"

private const val KEY_DIDOMI_APIKEY = "KEY_DIDOMI_APIKEY"

class ConfigRepository(
    private val rabApi: RabApi,
    private val sharedPreferences: SharedPreferences
) {

    suspend fun loadConfig() {
        // Builds from the base URL in KEY_CONFIG_BASEURL (default: the live one) with the "tirol"
        // suffix, e.g. ".../configs/bl/tirol/android/config.json".
        val configUrl = sharedPreferences.getString(KEY_CONFIG_BASEURL, CONFIG_LIVE_URL) + variantEndpointSuffix() + "/android/config.json"
        val configResponse = rabApi.getConfig(configUrl)
        // Retrofit's isSuccessful covers only 2xx codes.
        if (configResponse.isSuccessful) {
            // A successful response with no body changes nothing.
            configResponse.body()?.let {
                // Empty or missing stream URLs never overwrite a stored one, so a partial config
                // keeps the previous server.
                if (!it.audioStreamServer.isNullOrEmpty()) {
                    sharedPreferences.edit().putString(KEY_AUDIO_STREAM_SERVER, it.audioStreamServer).apply()
                }

                if (!it.audioStreamServerOnDemand.isNullOrEmpty()) {
                    sharedPreferences.edit().putString(KEY_ON_DEMAND_AUDIO_STREAM_SERVER, it.audioStreamServerOnDemand).apply()
                }

                if (!it.audioStreamServerShoutcast.isNullOrEmpty()) {
                    sharedPreferences.edit().putString(KEY_SHOUTCAST_AUDIO_STREAM_SERVER, it.audioStreamServerShoutcast).apply()
                }

                // All OEWA values go through one editor and a single apply, so they are stored
                // together. A config without an oewa block leaves earlier values untouched.
                it.oewa?.let { configOewa ->
                    sharedPreferences.edit().apply {
                        putBoolean(KEY_OEWA_ENABLED, configOewa.enabled)
                        putString(KEY_OEWA_BASECONTENTPATH, configOewa.baseContentPath)
                        putString(KEY_OEWA_OFFERID, configOewa.offerId)
                        putBoolean(KEY_OEWA_FORCE_CUSTOM_CONSENT, configOewa.forceCustomConsentUsage)
                        putString(KEY_OEWA_IOMB_BASEURL, configOewa.iombSessionBaseUrl)
                    }.apply()
                }

                // The two Didomi values use separate editors, so each apply commits on its own.
                it.didomi?.let { configDidomi ->
                    sharedPreferences.edit().putBoolean(KEY_DIDOMI_ENABLED, configDidomi.enabled).apply()
                    sharedPreferences.edit().putString(KEY_DIDOMI_APIKEY, configDidomi.apiKey).apply()
                }
            }
        } else {
            Timber.d("Config Call failed, because not 2xx response code")
        }
    }

    /**
     * Always returns the same suffix, so every device fetches the same variant's config.
     */
    private fun variantEndpointSuffix() : String {
        return "tirol"
    }

    fun getLiveUrl(context: Context): String? {
        // If the key was never stored, the resource URL is returned. A stored value always wins
        // over the resource.
        return sharedPreferences.getString(KEY_AUDIO_STREAM_SERVER, context.getString(R.string.live_stream_url))
    }

    fun getOnDemandPreUrl(context: Context): String? {
        return sharedPreferences.getString(
            KEY_ON_DEMAND_AUDIO_STREAM_SERVER, context.getString(R.string.on_demand_stream_url_pre)
        )
    }

    fun getShoutcastLiveUrl(context: Context): String? {
        return sharedPreferences.getString(
            KEY_SHOUTCAST_AUDIO_STREAM_SERVER, context.getString(R.string.live_shoutcast_stream_url)
        )
    }
}
