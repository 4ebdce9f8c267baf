/*
 * Declares the Koin dependency graph: repositories as container-wide singletons, view models as
 * lifecycle-scoped instances, and two factory functions for Android framework objects. Each get()
 * is resolved by type only when the definition that calls it is first created, so the order of
 * lines does not matter, but every requested type must be defined in some loaded module. A
 * repository instance is shared by every view model that asks for it, so any state it holds is
 * visible across the app.
 */
package at.orf.android.di

import android.app.Application
import android.content.ComponentName
import android.content.SharedPreferences
import android.preference.PreferenceManager
import at.orf.android.alarm.repository.AlarmSettingsRepository
import at.orf.android.alarm.ui.AlarmViewModel
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.gdpr.GdprRepository
import at.orf.android.ondemand.repository.BroadcastRepository
import at.orf.android.ondemand.repository.HighlightRepository
import at.orf.android.ondemand.ui.OnDemandViewModel
import at.orf.android.player.LiveRadioViewModel
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.LiveRadioRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.player.ui.LiveViewModel
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.podcasts.ui.PodcastDetailViewModel
import at.orf.android.podcasts.ui.PodcastsViewModel
import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.ui.LastPushTopicsViewModel
import at.orf.android.push.ui.PushViewModel
import at.orf.android.search.repository.SearchRepository
import at.orf.android.search.ui.SearchViewModel
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.media.MusicService
import at.orf.android.settings.SettingsViewModel
import at.orf.android.settings.repository.SettingsRepository
import at.orf.android.sleeptimer.SleepTimerRepository
import at.orf.android.sleeptimer.SleepTimerViewModel
import at.orf.android.studio.StudioRepository
import at.orf.android.studio.StudioViewModel
import at.orf.android.traffic.repository.TrafficRepository
import at.orf.android.traffic.ui.TrafficViewModel
import at.orf.android.videonews.repository.VideoNewsRepository
import at.orf.android.videonews.ui.VideoNewsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {
    single { BroadcastRepository(get()) }
    single { PlayerRepository(get()) }
    // The named qualifier matches only a definition registered under that name, so an unnamed
    // definition of the same type does not satisfy it, and a missing name fails when
    // PushRepository is first created.
    single { PushRepository(get(named("pushApplicationName")), get(), get()) }
    single { HighlightRepository(get()) }
    single { TrafficRepository(get()) }
    single { SettingsRepository(get(), get()) }
    single { SearchRepository(get()) }
    single { PodcastRepository(get(), get(), get()) }
    single { AlarmSettingsRepository(get(), get()) }
    single { SleepTimerRepository(get(), get()) }
    single { TokenIdentifierRepository(get(), get()) }
    single { FavoritesRepository(get(), get()) }
    single { StudioRepository(get()) }
    // One MediaSessionConnection serves the whole app, so every consumer talks to the same
    // connection.
    single { provideMediaSessionConnection(get()) }
    // This is the SharedPreferences binding that every repository asking for SharedPreferences
    // receives.
    single { providePreferences(get()) }
    single { GdprRepository(get(), get()) }
    single { VideoNewsRepository(get()) }
    single { LiveRadioRepository(get()) }
    single { ConfigRepository(get(), get()) }

    // Koin creates one instance per ViewModelStoreOwner, and that instance survives configuration
    // changes. Their repository arguments are the singletons above.
    viewModel { LiveViewModel(get()) }
    viewModel { TrafficViewModel(get()) }
    viewModel { LiveRadioViewModel(get()) }
    viewModel { SettingsViewModel(get()) }
    viewModel { SleepTimerViewModel(get()) }
    viewModel { AlarmViewModel(get()) }
    viewModel { SearchViewModel(get()) }
    viewModel { PlayerViewModel(get(), get()) }
    viewModel { VideoNewsViewModel(get()) }
    viewModel { PodcastsViewModel(get()) }
    viewModel { PushViewModel(get()) }
    viewModel { LastPushTopicsViewModel(get()) }
    viewModel { PodcastDetailViewModel(get()) }
    viewModel { OnDemandViewModel(get(), get()) }
    viewModel { StudioViewModel(get()) }
}

/**
 * The ComponentName is built from the app context and the MusicService class, so the connection
 * targets that service in this app's own package.
 */
fun provideMediaSessionConnection(app: Application) = MediaSessionConnection(
    app,
    ComponentName(app, MusicService::class.java)
)

/**
 * Every call returns the app's default preferences file, so all injected users share the same
 * keys.
 */
fun providePreferences(app: Application): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(app)
