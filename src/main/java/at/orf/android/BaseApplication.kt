/*
 * Runs app startup in a fixed order from onCreate. Koin starts first because initConfig and
 * initAnalytics resolve ConfigRepository and BundeslandOewaBinding from it. Joda time, Didomi
 * consent, the default time zone, config loading and analytics registration follow. Config loading
 * runs as a coroutine on MainScope, so onCreate returns, and analytics is registered, without
 * waiting for the config to finish loading.
 */
package at.orf.android

import android.app.Application
import android.util.Log

import androidx.preference.PreferenceManager

import at.orf.analytics.core.ORFAnalytics
import at.orf.android.di.analyticsModule
import at.orf.android.di.appModule
import at.orf.android.di.pushNetworkModule
import at.orf.android.di.rabNetworkModule
import at.orf.android.di.radioNetworkModule
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.oewa.BundeslandOewaBinding
import at.orf.android.player.repository.ConfigRepository

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters

import java.util.TimeZone

import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

import net.danlew.android.joda.JodaTimeAndroid

import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

import timber.log.Timber

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initKoin()
        initJodaDateTime()
        initTimber()
        initDidomi()
        setDefaultTimeZone()
        initConfig()
        initAnalytics()
    }

    /**
     * Set the app time zone to Vienna time zone.
     * */
    private fun setDefaultTimeZone() {
        val vienna = TimeZone.getTimeZone("Europe/Vienna")
        // Changes the process-wide default TimeZone, so every later TimeZone.getDefault call
        // returns Europe/Vienna.
        TimeZone.setDefault(vienna)
    }

    private fun initJodaDateTime() {
        JodaTimeAndroid.init(this)
    }

    private fun initKoin() {
        startKoin {
            // Level.NONE turns off Koin's own logging.
            androidLogger(Level.NONE)

            // declare used Android context
            androidContext(this@BaseApplication)

            // declare modules
            modules(
                listOf(
                    appModule,
                    analyticsModule,
                    radioNetworkModule,
                    rabNetworkModule,
                    pushNetworkModule,
                )
            )
        }
    }

    private fun initDidomi() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When neither key is stored, the fallback values apply, so Didomi initializes by default.
        val didomiEnabled = prefs.getBoolean("KEY_DIDOMI_ENABLED", true)
        val apiKey = prefs.getString(
            "KEY_DIDOMI_APIKEY",
            "YOUR_DIDOMI_API_KEY"
        )

        // getString returns a nullable String, so a null apiKey skips Didomi initialization
        // entirely.
        if (didomiEnabled && apiKey != null) {
            try {
                Didomi.getInstance().initialize(
                    this, DidomiInitializeParameters(
                        apiKey,
                        null,
                        null,
                        null,
                        false,
                        "de",
                        null,
                        null,
                        false,
                    )
                )
            } catch (e: Exception) {
                // The failure is only logged, and startup continues without Didomi.
                Log.e("App", "Error while initializing the Didomi SDK", e)
            }
        }
    }

    private fun initConfig() {
        // The by inject delegate is lazy. The repository is resolved when the coroutine first uses
        // it.
        val configRepository by getKoinScope().inject<ConfigRepository>()
        // MainScope is created here and not tied to any lifecycle, so the launched load is never
        // cancelled by this class.
        MainScope().launch {
            try {
                configRepository.loadConfig()
            } catch (e: Exception) {
                //ignore we proceed with default config.
                Timber.e(e, "Failed to load config. Proceeding with default values")
            }
        }
    }

    fun initAnalytics() {
        // Adapts the analytics logger to Timber. Note that Timber.log takes the throwable before
        // the message.
        ORFAnalytics.initialize(
            logger = { priority, message, throwable ->
                Timber.log(priority, throwable, message)
            }
        )

        // Resolved lazily on first access in the next line. The binding is registered under the
        // BundeslandAppTracker class.
        val oewaBinding by getKoinScope().inject<BundeslandOewaBinding>()
        ORFAnalytics.getInstance().registerBinding(oewaBinding, BundeslandAppTracker::class.java)
    }


    private fun initTimber() {}
}
