/*
 * Handles Firebase Cloud Messaging callbacks: it logs each incoming message at debug level and
 * passes every new registration token to FcmTokenManager.
 */
package com.belberix.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import unnamed.AppLogger
import unnamed.FcmTokenManager

class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppLogger.logDebug("Got remote messages: $remoteMessage")
    }

    override fun onNewToken(token: String) {
        FcmTokenManager.updateToken(token)
    }

}
