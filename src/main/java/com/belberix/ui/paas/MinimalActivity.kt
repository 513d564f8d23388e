package com.belberix.ui.paas

import android.os.Bundle
import android.widget.FrameLayout
import com.plato.android.R
import unnamed.AppBaseActivity

/**
 * The developer's minimal client (developer menu switch): a single screen hosting
 * GameFragmentMinimal, which loads a game from a URL and plays it over its own socket.
 */
class MinimalActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.plato_container_minimal
        setContentView(container)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.plato_container_minimal, GameFragmentMinimal(), GameFragmentMinimal::class.java.simpleName)
                    .commit()
        }
    }
}
