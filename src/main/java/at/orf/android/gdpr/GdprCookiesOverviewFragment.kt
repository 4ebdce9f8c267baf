/*
 * First consent screen. It loads the stored settings when its view is created and offers three
 * actions: open the detailed cookie screen, open the privacy text, or accept all. Accept-all turns
 * marketing cookies on, saves with a fresh date and asks the host GdprActivity to continue to
 * MainActivity.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.databinding.FragmentGdprCookiesOverviewBinding
import org.koin.android.ext.android.getKoinScope

class GdprCookiesOverviewFragment : Fragment() {

    private var _binding: FragmentGdprCookiesOverviewBinding? = null

    /**
     * Backed by _binding, which exists only from onCreateView until onDestroyView clears it to
     * release the views.
     */
    private val binding get() = _binding!!

    val gdprRepository by lazy { getKoinScope().get<GdprRepository>() }

    lateinit var gdprSettings : GdprSettings

    companion object {
        fun create(): GdprCookiesOverviewFragment {
            return GdprCookiesOverviewFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentGdprCookiesOverviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadSettings()

        binding.cookieSettings.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToCookies()
            }
        }

        binding.readGdpr.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToReadGdpr()
            }
        }

        binding.acceptAllCookiesButton.setOnClickListener {
            activity?.let {
                // The flag is set on the loaded settings, so saveSetting stores it together with
                // the other values unchanged.
                gdprSettings.marketingCookies = true
                saveSetting()
                (it as GdprActivity).startMainActivity()
            }
        }
    }

    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()
    }

    private fun saveSetting() {
        // updateDate = true is passed the same way as on the detail cookie screen.
        gdprRepository.saveSettings(gdprSettings, updateDate = true)
    }
}
