/*
 * Shows a list of languages and handles the user's choice. The onCreateView method styles the
 * labels, wires the back button and fills the recycler view with a LanguageAdapter. Picking a
 * language logs the region, saves it through LanguageRegistry and then tells the host through
 * LanguageSelectionListener. The listener is set in onAttach. If the host does not implement it,
 * the choice is still logged and saved but no callback fires.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import org.json.JSONObject
import unnamed.ExceptionUtils
import unnamed.JsonUtil
import unnamed.LanguageAdapter
import unnamed.LanguageRegistry
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.PreferredLanguage

class PreferredLanguageFragment : BaseFragment() {
    //////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////////////
    private var listener: LanguageSelectionListener? = null

    // callback for when preferred language is selected
    interface LanguageSelectionListener {
        /**
         * Called after the chosen region has been logged and saved.
         */
        fun onLanguageSelected(preferredLanguage: PreferredLanguage)
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////////////////////////////////
    private fun sendPreferredLanguage(region: String) {
        // The event payload carries only the region, under the key "region".
        val data = JSONObject()
        JsonUtil.put(data, "region", region)

        // The "app", "info", "setPreferredLanguage" and true arguments are passed to LogDispatcher
        // as they are.
        LogDispatcher.logEventWithKibana("app", data, "info", "setPreferredLanguage", true)
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // On success, the listener stays set until the fragment is destroyed, since nothing
            // here clears it.
            listener = context as LanguageSelectionListener
        } catch (e: ClassCastException) {
            // The error is reported instead of thrown, so attachment continues with listener left
            // null.
            ExceptionUtils.reportError(context.toString()
                    + " must implement PreferredLanguageDialogInterface")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The trace covers inflation and all view setup, and it stops just before the view is
        // returned.
        val trace = PerfTracer.startTrace("PreferredLanguageFragment.onCreateView")
        val view = inflater.inflate(R.layout.plato_fragment_preferred_language, container, false)

        // Back button
        val backButton = view.findViewById<ImageButton>(R.id.plato_button_back)
        backButton.setOnClickListener { v ->
            val activity = getActivity()
            // With no activity attached, the click does nothing.
            activity?.onBackPressed()
        }

        val preferredLanguageLabel = view.findViewById<TextView>(R.id.preferred_language_label)
        preferredLanguageLabel.typeface = MainActivity.Fonts.instance.semiboldFont

        val descriptionTextView = view.findViewById<TextView>(R.id.description_text_view)
        descriptionTextView.typeface = MainActivity.Fonts.instance.semiboldFont

        val languagesRecyclerView = view.findViewById<VerticalDecoratedRecyclerView>(R.id.languages_recycler_view)
        languagesRecyclerView.layoutManager = LinearLayoutManager(context)
        languagesRecyclerView.setHasFixedSize(true)
        // context!! requires the fragment to be attached when the view is created.
        languagesRecyclerView.adapter = LanguageAdapter(context!!) { preferredLanguage ->
            withMainActivity { mainApp ->
                sendPreferredLanguage(preferredLanguage.region)
                // The order is fixed: log first, then save the region, and only then notify the
                // listener.
                LanguageRegistry.instance.saveRegion(mainApp, preferredLanguage.region)

                // When onAttach found no listener, the region is still saved and the callback is
                // skipped.
                if (listener != null) {
                    listener!!.onLanguageSelected(preferredLanguage)
                }
            }
        }
        languagesRecyclerView.setItemDecorator()

        trace.stop()
        return view
    }

    override fun onDestroyView() {
        // Only the default teardown runs; the fragment keeps no view references to clear.
        super.onDestroyView()
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Static
    //////////////////////////////////////////////////////////////////////////////////////////
    companion object {
        private val TAG = PreferredLanguageFragment::class.java.simpleName

        val tag: String
            get() = TAG
    }
}
