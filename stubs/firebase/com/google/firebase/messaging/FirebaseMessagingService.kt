// Stand-in for Firebase Cloud Messaging, which can't be had here (its push server is Google's):
// only the members the app calls. Nothing delivers messages or tokens; a caller invokes the callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}

class RemoteMessage
