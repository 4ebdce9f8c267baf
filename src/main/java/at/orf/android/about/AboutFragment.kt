package at.orf.android.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import at.orf.android.R
import at.orf.android.databinding.FragmentAboutBinding

import java.util.Calendar

class AboutFragment : Fragment() {

    private var _binding: FragmentAboutBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView, because it
     * force-unwraps _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the reference is dropped here to release the
        // destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.version.text = "Letztes Update: Version 2.4.10 (100070)"


        // OnClickListeners
        binding.imprint.setOnClickListener {
            openLink(R.string.imprint_url_oe3_imprint)
        }

        // The end year is read at display time, so in 2024 this shows "© 2008 - 2024 ORF".
        binding.copyRight.text = "© 2008 - " + Calendar.getInstance()[Calendar.YEAR] + " ORF"

        binding.about.setOnClickListener {
            openLink(R.string.imprint_url_about)
        }
    }

    private fun openLink(link: Int) {
        val uri = Uri.parse(getString(link))
        // Throws ActivityNotFoundException if no installed app can view the URI.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

}
