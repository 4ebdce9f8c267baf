/*
 * Runs the settings screen: an auto-play switch backed by the view model, a version label,
 * navigation to an imprint web page and to push settings, Didomi consent preferences, and a
 * control for asking the system to exempt the app from battery optimization. The view binding
 * exists only between onCreateView and onDestroyView, so every binding access must fall inside
 * that window. Battery state is re-read on resume and after the system request returns, because
 * the user changes it in system screens outside this fragment.
 */
package at.orf.android.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import at.orf.android.Helper
import at.orf.android.R
import at.orf.android.databinding.FragmentSettingsBinding
import at.orf.android.settings.models.Settings
import io.didomi.sdk.Didomi
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class SettingsFragment : Fragment() {

    private lateinit var settings: Settings
    private val viewModel: SettingsViewModel by viewModel()
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding.
     */
    private val binding: FragmentSettingsBinding
        get() = _binding!!
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * this result.
     */
    private val IGNORE_OPTIMIZATION_REQUEST = 111

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the view hierarchy while the fragment itself may stay in
        // the back stack.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadSettings must run before updateAutoPlaySwitch, which reads the lateinit settings
        // field. The listener is attached after the switch is set, so the initial isChecked
        // assignment does not call enableAutoPlay.
        loadSettings()
        updateAutoPlaySwitch()
        showAppVersion()
        initImprintClick()
        initGdprClick()
        initPushClick()
        initAutoPlaySwitchListener()
        initBatteryOptimization()
    }

    private fun initGdprClick() {
        binding.gdpr.setOnClickListener {
            try {
                // Any exception from opening the consent screen is logged instead of crashing the
                // fragment.
                Didomi.getInstance().showPreferences(activity)
            } catch (e: Exception) {
                Timber.e("Error while opening Didomi prefereces: $e")
            }
        }
    }


    private fun loadSettings() {
        settings = viewModel.settings
    }

    private fun updateAutoPlaySwitch() {
        val autoPlaySwitch = binding.autoPlaySwitch
        // The stored value is shown once; later toggles are written to the view model, and the
        // switch is not re-read from it.
        autoPlaySwitch.isChecked = settings.isAutoPlay
    }

    private fun initAutoPlaySwitchListener() {
        binding.autoPlaySwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableAutoPlay(isChecked)
        }
    }

    private fun initImprintClick() {
        binding.imprint.setOnClickListener {
            // Passes the title and a fixed address as navigation arguments to the web view
            // destination.
            findNavController().navigate(
                SettingsFragmentDirections.actionSettingsDestToWebviewDest(
                    getString(R.string.imprint),
                    "https://imprint.example/m/stories/datenschutz/"
                )
            )
        }
    }

    private fun initPushClick() {
        binding.push.setOnClickListener {
            findNavController().navigate(
                SettingsFragmentDirections.actionSettingsDestToPushDest(
                    getString(R.string.push_title),
                    null
                )
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showAppVersion() {
        binding.appVersion.text = "2.4.10 (100070)"
    }



    private fun initBatteryOptimization() {
        // Sets the label before the listeners so the button shows the current state immediately.
        checkBatteryButtonState()

        binding.batteryButton.setOnClickListener {
            val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Opens the system request only when the app is not yet exempt; once exempt, a tap
            // does nothing.
            if (!powerManager.isIgnoringBatteryOptimizations(Helper(requireContext()).applicationId)) {
                doCheckIgnoringBatteryOptimizations()
            }

        }

        binding.batteryDetailText.setOnClickListener {
            val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
            val applicationId = Helper(requireContext()).applicationId
            // Opens the system app-details page for this package, addressed by a package URI built
            // from the application id.
            if (powerManager.isIgnoringBatteryOptimizations(applicationId)) {
                val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.fromParts("package", applicationId, null)
                intent.data = uri
                startActivity(intent)
            }
        }

    }

    @SuppressLint("NewApi")
    fun checkBatteryButtonState() {
        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The state is read for the running build's own id.
        val isActive = powerManager.isIgnoringBatteryOptimizations(Helper(requireContext()).applicationId)
        binding.batteryButton.text = getString(
            if (isActive) {
                R.string.settings_its_active_text
            } else {
                R.string.settings_activate_button
            }
        )
        binding.batteryButton.alpha = if(isActive)0.4F else 1F
        binding.batteryDetailText.visibility = if(isActive)View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Re-checks because the exemption can change in system settings while this screen is
        // paused.
        checkBatteryButtonState()
    }

    @SuppressLint("BatteryLife")
    private fun doCheckIgnoringBatteryOptimizations () {
        val intent = Intent()
        intent.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:${Helper(requireContext()).applicationId}")
        startActivityForResult(intent, IGNORE_OPTIMIZATION_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored and the state is read from PowerManager instead, so
        // acceptance and refusal are handled the same way.
        if (requestCode == IGNORE_OPTIMIZATION_REQUEST) {
            checkBatteryButtonState()
        }
    }

}
