/*
 * Shows one song's details and lets the user vote, share or favorite it. In onViewCreated the
 * click listeners are attached first, then currentSong is read from the navigation arguments and
 * setData fills the views. The listeners read currentSong only when clicked, so they see the value
 * from the arguments even though they are attached before it is read. Favorite state lives in
 * FavoritesRepository, and toggleFavorite shows it on the favorite button both when the view is
 * filled and after each click.
 */
package at.orf.android.player

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentInfoBinding
import at.orf.android.favorites.model.FavoriteSong
import at.orf.android.favorites.repository.FavoritesRepository
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.ItemType
import com.bumptech.glide.Glide
import org.koin.android.ext.android.getKoinScope

class InfoFragment : Fragment() {

    /**
     * Resolved from the Koin scope on first use; SYNCHRONIZED makes sure only one lookup's result
     * is kept if threads race.
     */
    private val favoritesRepository: FavoritesRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get()
    }

    private var _binding: FragmentInfoBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Replaced in onViewCreated whenever arguments exist; without arguments it keeps any value set
     * from outside.
     */
    var currentSong: CurrentSong? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClickListener()
        arguments?.let {
            currentSong = InfoFragmentArgs.fromBundle(it).currentSong
        }
        setData()
    }

    private fun initClickListener() {
        binding.voteUp.setOnClickListener {
            // The four arguments are left, top, right and bottom drawables, and 0 means none. The
            // icon only ever switches to filled here and is never reset.
            binding.voteUp.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_thumbs_up_filled_3x,
                0,
                0,
                0
            )
        }
        binding.voteDown.setOnClickListener {
            binding.voteDown.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_thumbs_down_filled_3x,
                0,
                0,
                0
            )
        }
        binding.share.setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                // Builds text in the form "interpreter - title".
                putExtra(Intent.EXTRA_TEXT, currentSong?.interpreter + " - " + currentSong?.title)
            }
            startActivity(
                Intent.createChooser(
                    sendIntent,
                    getString(R.string.info_button_share)
                )
            )
        }
        binding.favorite.setOnClickListener {
            // Favoriting needs an item; its id is also the favorite's key. The Boolean returned by
            // addFavorite picks the icon shown.
            currentSong?.item?.let { item ->
                toggleFavorite(favoritesRepository.addFavorite(FavoriteSong(item.id, item)))
            }
        }
    }

    /**
     * True shows the filled icon and false shows the outline icon.
     */
    private fun toggleFavorite(on: Boolean) = when (on) {
        true -> binding.favorite.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_favorite_filled_3x,
            0,
            0,
            0
        )
        else -> binding.favorite.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_favorite_3x,
            0,
            0,
            0
        )
    }

    private fun setData() {
        // Only items whose type equals ItemType.MUSIC.id are shown; any other type leaves the
        // layout's default views unchanged.
        if (currentSong?.item?.type == ItemType.MUSIC.id) {
            // GONE also removes the view's space when there is no interpreter.
            if (currentSong?.interpreter.isNullOrEmpty()) {
                binding.interpret.visibility = View.GONE
            } else {
                binding.interpret.visibility = View.VISIBLE
                binding.interpret.text = currentSong?.interpreter
            }
            binding.title.text = currentSong?.title

            // Glide is tied to this fragment's lifecycle and shows the logo until the cover loads.
            Glide.with(this)
                .load(currentSong?.itemImageUrl)
                .centerCrop()
                .placeholder(R.drawable.logo)
                .into(binding.cover)

            currentSong?.item?.let { item ->
                toggleFavorite(favoritesRepository.hasFavoriteWithId(item.id))
            }
        }
    }
}
