// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. A push arrives as an Intent to
// this service, as from FCM: action com.google.firebase.MESSAGING_EVENT with the message in its
// extras goes to onMessageReceived; com.google.firebase.messaging.NEW_TOKEN with extra "token" goes
// to onNewToken. A test delivers one by starting the service with such an Intent.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    final override fun onBind(intent: Intent?): IBinder? = null

    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
