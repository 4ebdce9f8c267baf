/*
 * Reads settings from the repository once, at construction; enableAutoPlay writes through to the
 * repository without refreshing that snapshot.
 */
package at.orf.android.settings

import androidx.lifecycle.ViewModel
import at.orf.android.settings.models.Settings
import at.orf.android.settings.repository.SettingsRepository

class SettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    val settings: Settings = settingsRepository.getSetting()

    fun enableAutoPlay(enabled: Boolean) {
        settingsRepository.enableAutoPlay(enabled)
    }

}
