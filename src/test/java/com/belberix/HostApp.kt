package com.belberix

import com.facebook.FacebookSdk

/**
 * PlatoApp as Android starts it: before Application.onCreate, Android runs the content providers
 * of the merged manifest, among them Facebook's FacebookInitProvider, which Robolectric leaves
 * to the first resolver call.
 */
class HostApp : PlatoApp() {
    override fun onCreate() {
        FacebookSdk.sdkInitialize(this)
        super.onCreate()
    }
}
