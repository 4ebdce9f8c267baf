/*
 * Passes calls straight through to RadioApi without catching exceptions.
 */
package at.orf.android.player.repository

import at.orf.android.api.RadioApi

class PlayerRepository(
    private val radioApi: RadioApi
) {

    suspend fun getLive() = radioApi.getLive()

    /**
     * A null broadcastDay is forwarded unchanged.
     */
    suspend fun getBroadcastDetails(programKey: String, broadcastDay: Int?) = radioApi.getBroadcastDetails(programKey, broadcastDay)
}
