// Stand-in for Firebase Cloud Messaging's RemoteMessage (the app only logs it).
package com.google.firebase.messaging;

public final class RemoteMessage {
}
