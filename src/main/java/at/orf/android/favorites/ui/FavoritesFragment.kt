/*
 * Screen listing the songs kept as favorites, with a share action in the toolbar. onViewCreated
 * reads the list from FavoritesRepository once, keeps it in favorites and hands it to the adapter.
 * The share action later builds its text from that same list, so the shared text and the rows name
 * the same songs in the same order. The view binding exists from onCreateView to onDestroyView and
 * is cleared there, so the fragment holds no views after they go away.
 */
package at.orf.android.favorites.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentFavoritesBinding
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.models.CurrentSong
import org.koin.android.ext.android.inject

class FavoritesFragment : Fragment() {

    private var _binding: FragmentFavoritesBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private val favoritesRepository: FavoritesRepository by inject()

    private var favorites: List<FavoriteSong> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        // Without this the fragment's onCreateOptionsMenu is never called, and the share item
        // would not appear.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        favorites = favoritesRepository.getFavorites()
        binding.recyclerView.adapter = FavoritesAdapter(favorites)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_favorites, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes on to the default handling, which for a plain fragment reports it as
        // not consumed.
        if (item.itemId != R.id.action_share) {
            return super.onOptionsItemSelected(item)
        }
        // One line per kept song, "interpreter - title" as the song info screen shares it.
        val text = favorites.joinToString("\n") { favorite ->
            CurrentSong(null, favorite.item, false).let { it.interpreter + " - " + it.title }
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser, titled with the share label, lets the user pick the receiving app; with no
        // favorites the shared text is empty.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.info_button_share)))
        return true
    }
}
