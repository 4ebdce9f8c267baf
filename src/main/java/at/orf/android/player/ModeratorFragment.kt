/*
 * Shows the broadcast title, moderator name and moderator image for the song that the shared
 * player view model reports. The view binding is created in onCreateView and dropped in
 * onDestroyView. onViewCreated fetches the view model from Koin and starts observing currentSong,
 * so each update rewrites the views through the binding.
 */
package at.orf.android.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.databinding.FragmentModeratorBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class ModeratorFragment : Fragment() {
    private var _binding: FragmentModeratorBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated, so reading it earlier throws.
     */
    lateinit var viewModel: PlayerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentModeratorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = getViewModel()

         observeCurrentSong()

        Timber.d("PlayerFragment CurrentBroadcast: ${viewModel.nowPlaying.value?.getString("KEY_BUNDLE_CURRENT_SONG")}")
     }

    private fun observeCurrentSong() {
        // Observing with viewLifecycleOwner stops callbacks when the view is destroyed, so the
        // binding is never read after _binding is cleared.
        viewModel.currentSong.observe(viewLifecycleOwner) {
            val broadcast = it?.broadcast

            // An empty or missing title leaves the title text and its visibility as they were.
            if (!broadcast?.title.isNullOrEmpty()) {
                binding.broadcastTitle.text = broadcast?.title
                binding.broadcastTitle.visibility = View.VISIBLE
            }

            binding.broadcastModerator.text = broadcast?.moderator

            // Cross-fading lets the previous moderator image fade out under the new one instead of
            // being replaced at once.
            val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
            Glide.with(this)
                    .load(it?.moderatorImageUrl)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(binding.moderatorImage)
        }
    }
}
