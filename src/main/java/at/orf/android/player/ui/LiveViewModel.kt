/*
 * A view model that only holds a player repository and declares no members of its own.
 */
package at.orf.android.player.ui

import androidx.lifecycle.ViewModel

import at.orf.android.player.repository.PlayerRepository

class LiveViewModel(private val playerRepository: PlayerRepository) : ViewModel()
