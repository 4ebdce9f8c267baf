/*
 * Shows the first GDPR screen, where the user can open the social media settings, read the privacy
 * text, or accept social media and move on. Settings are read from the repository once the view
 * exists and are held in gdprSettings. The activate button changes that copy, saves it with a
 * fresh save time and then pushes the cookies overview.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.databinding.FragmentGdprOverviewBinding
import org.koin.android.ext.android.getKoinScope

class GdprOverviewFragment: Fragment() {

    private var _binding: FragmentGdprOverviewBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    lateinit var gdprSettings: GdprSettings
    /**
     * Resolved from the Koin scope on first access, which happens in loadSettings.
     */
    val gdprRepository: GdprRepository by lazy { getKoinScope().get() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGdprOverviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before any click can arrive, because the activate handler writes to the
        // lateinit gdprSettings.
        loadSettings()
        binding.socialMediaSettings.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToSocialMedia()
            }
        }
        binding.readGdpr.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToReadGdpr()
            }
        }
        binding.activateButton.setOnClickListener {
            activity?.let {
                // SOCIAL_ACTIVATED is 0, the same value a fresh GdprSettings starts with, so this
                // also confirms the default.
                gdprSettings.social = GdprSettings.SOCIAL_ACTIVATED
                saveSetting()
                GdprNavigationController(it).navigateToCookiesOverview()
            }
        }
    }

    private fun loadSettings(){
        gdprSettings = gdprRepository.getSettings()
    }

    private fun saveSetting(){
        gdprRepository.saveSettings(gdprSettings, true)
    }

    companion object {
        fun create(): GdprOverviewFragment {
            return GdprOverviewFragment()
        }
    }
}
