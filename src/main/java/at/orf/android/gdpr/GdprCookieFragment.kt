/*
 * Detail consent screen where the user toggles marketing cookies. onViewCreated loads the stored
 * settings into the switch, and the switch writes each change back into that same settings object
 * in memory. Nothing is stored until save or accept-all runs. Both persist the settings with a new
 * save date, write the matching WebView cookie and hand control to the host GdprActivity. The info
 * links open the privacy text, and two of them open it at a given anchor.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.databinding.FragmentGdprCookieBinding
import org.koin.android.ext.android.getKoinScope

class GdprCookieFragment : Fragment() {

    private var _binding: FragmentGdprCookieBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    val gdprRepository by lazy { getKoinScope().get<GdprRepository>() }

    lateinit var gdprCookies : GdprCookies

    lateinit var gdprSettings : GdprSettings

    companion object {
        fun create(): GdprCookieFragment {
            return GdprCookieFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentGdprCookieBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: gdprSettings must be assigned before the listener that writes into it
        // exists, and isChecked is set while no listener is attached.
        loadSettings()
        initCookieManager()
        initMarketingCookiesSwitch()

        binding.acceptAllCookiesButton.setOnClickListener {
            activity?.let {
                // Accept-all overrides whatever the switch shows before saving.
                gdprSettings.marketingCookies = true
                saveSetting()
                (it as GdprActivity).startMainActivity()
            }
        }

        binding.saveButton.setOnClickListener {
            activity?.let {
                saveSetting()
                (it as GdprActivity).startMainActivity()
            }
        }

        binding.readGdpr.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToReadGdpr(null)
            }
        }

        binding.infoButton1.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToReadGdpr("https://news-portal.example/stories/datenschutz-cookies/#notwendigecookies")
            }
        }

        binding.infoButton2.setOnClickListener {
            activity?.let {
                GdprNavigationController(it).navigateToReadGdpr("https://news-portal.example/stories/datenschutz-cookies/#marketingcookies")
            }
        }
    }

    private fun initCookieManager() {
        gdprCookies = GdprCookies(activity)
    }

    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()
        binding.marketingCookiesSwitch.isChecked =  gdprSettings.marketingCookies
    }

    private fun initMarketingCookiesSwitch() {
        binding.marketingCookiesSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            gdprSettings.marketingCookies = isChecked
        }
    }

    private fun saveSetting() {
        // Refreshing the save date restarts the 180-day or 18-month validity that GdprActivity
        // checks on a fresh start.
        gdprRepository.saveSettings(gdprSettings, updateDate = true)
        gdprCookies.setMarketingEnabledCookie(gdprSettings.marketingCookies)
    }
}
