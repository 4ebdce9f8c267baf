/*
 * Opens the song info screen with one music item passed as the currentSong argument, and checks
 * the texts it shows and the text it shares. It also checks that the favourite button adds the
 * song to FavoritesRepository and to the favourites screen. A second tap removes the song from
 * both.
 */
package at.orf.android.favorites

import android.content.Intent
import androidx.core.os.bundleOf
import at.orf.android.R
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.ItemType
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SongInfoAndFavoritesTest : AppTest() {

    /**
     * A music item with id 7, a title and an artist; the tests look for these values.
     */
    private val song = CurrentSong(null, BroadcastItem(7, 0, null, "Almrausch", null, null, false, null, null, null,
        false, null, null, ItemType.MUSIC.id, "Die Testmusikanten", 0, false, false), false)

    private fun openSongInfo(app: AppDriver) = app.navigate(R.id.info_dest, bundleOf("currentSong" to song))

    @Test
    fun songInfoShowsAndSharesTheSongAndItsFavoriteIsListed() {
        val app = AppDriver.launch()
        openSongInfo(app)
        assertTrue(app.texts().containsAll(listOf("Die Testmusikanten", "Almrausch")))
        app.click(R.id.share)
        // The share click starts a chooser; the shared text sits in the wrapped intent, as artist
        // and title joined by " - ".
        val shared = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Die Testmusikanten - Almrausch", shared.getStringExtra(Intent.EXTRA_TEXT))

        app.click(R.id.favorite)
        app.navigate(R.id.favorites_dest)
        assertTrue(app.texts().containsAll(listOf("Die Testmusikanten", "Almrausch")))
    }

    @Test
    fun favoriteTogglesAndIsKept() {
        val app = AppDriver.launch()
        val favorites = GlobalContext.get().get<FavoritesRepository>()
        openSongInfo(app)
        app.click(R.id.favorite)
        assertTrue(favorites.hasFavoriteWithId(7))

        // A second tap removes the song, and the favourites screen no longer shows its title.
        app.click(R.id.favorite)
        assertFalse(favorites.hasFavoriteWithId(7))
        app.navigate(R.id.favorites_dest)
        assertFalse(app.texts().contains("Almrausch"))
    }
}
