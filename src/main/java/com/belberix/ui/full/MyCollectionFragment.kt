/*
 * Shows a collection screen. onCreateView inflates the layout, styles the header title and wires
 * the back button to the activity, then finds the MyCollectionView and hands it the MainActivity
 * through withMainActivity. The fragment saves and restores no state, and it keeps its view
 * reference after onDestroyView.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.customview.iap.MyCollectionView

/**
 * A simple [Fragment] subclass.
 */
class MyCollectionFragment : BaseFragment() {

    private var collectionView: MyCollectionView? = null

    private fun setupCollectionView(rootView: View) {
        collectionView = rootView.findViewById(R.id.my_collection_view)
        // The view's setup receives the activity only inside withMainActivity's callback.
        withMainActivity { mainActivity: MainActivity ->
            collectionView?.setup(mainActivity)
        }
    }

    private fun setupHeader(rootView: View) {
        val headerTitle: TextView = rootView.findViewById(R.id.plato_header_title)
        headerTitle.typeface = MainActivity.Fonts.instance.semiboldFont

        val backButton: ImageButton = rootView.findViewById(R.id.plato_button_back)
        // Back presses go through the activity's own back handling, and the fragment does not
        // remove itself.
        backButton.setOnClickListener { this@MyCollectionFragment.activity?.onBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.plato_fragment_my_collection, container, false)

        setupHeader(rootView)

        setupCollectionView(rootView)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val TAG: String = MyCollectionFragment::class.java.simpleName
    }
}
