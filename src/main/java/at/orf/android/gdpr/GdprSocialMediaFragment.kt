/*
 * Lets the user choose through a radio group how social media content is handled, then saves that
 * choice and moves on to the cookies overview. When the view is created, the stored settings are
 * loaded and the matching button is checked. A GdprCookies instance is then built from the host
 * activity and the group listener is attached. Selections only change the in-memory gdprSettings,
 * and nothing is saved until the save button is pressed.
 */
package at.orf.android.gdpr

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentGdprSocialMediaBinding
import org.koin.android.ext.android.getKoinScope

class GdprSocialMediaFragment : Fragment() {

    private var _binding: FragmentGdprSocialMediaBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    lateinit var gdprSettings: GdprSettings
    lateinit var gdprCookies: GdprCookies
    val gdprRepository: GdprRepository by lazy { getKoinScope().get() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGdprSocialMediaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the listener is attached, so checking the stored button does not go through
        // the listener. It also means gdprSettings is set before any selection can write to it.
        loadSettings()
        initCookieManager()
        initRadioGroupListener()
        binding.saveButton.setOnClickListener {
            saveSetting()
            activity?.let {
                GdprNavigationController(it).navigateToCookiesOverview()
            }
        }
    }

    private fun initCookieManager() {
        gdprCookies = GdprCookies(activity as Context)
    }

    private fun loadSettings() {
        gdprSettings = gdprRepository.getSettings()
        // A value outside 0 to 2 matches no branch and leaves every button unchecked.
        when (gdprSettings.social) {
            GdprSettings.SOCIAL_ACTIVATED -> binding.gdprRadioGroup.check(R.id.activated)
            GdprSettings.SOCIAL_ONLY_ONCE -> binding.gdprRadioGroup.check(R.id.only_once)
            GdprSettings.SOCIAL_DEACTIVATED -> binding.gdprRadioGroup.check(R.id.deactivated)
        }
    }

    private fun initRadioGroupListener() {
        // Each radio button's tag holds its social setting value
        binding.gdprRadioGroup.setOnCheckedChangeListener { radioGroup, checkedId ->
            gdprSettings.social = radioGroup.findViewById<View>(checkedId).tag.toString().toInt()
        }
    }

    private fun saveSetting() {
        // Saves first with a fresh savedAt, then passes the same social value to gdprCookies.
        gdprRepository.saveSettings(gdprSettings, true)
        gdprCookies.setSocialMediaCookie(gdprSettings.social)
    }

    companion object {
        fun create(): GdprSocialMediaFragment {
            return GdprSocialMediaFragment()
        }
    }
}
