// Stand-in for Firebase Cloud Messaging's RemoteMessage, built from the extras of a push Intent as
// FCM sends them: data pairs as plain string extras, the notification part under "gcm.n." or
// "gcm.notification." keys, and delivery fields under "google." / "gcm." prefixes.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> = bundle.keySet()
        .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in setOf("from", "message_type", "collapse_key") }
        .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
        .toMap()

    val notification: Notification? = run {
        fun part(name: String) = bundle.getString("gcm.n.$name") ?: bundle.getString("gcm.notification.$name")
        val title = part("title")
        val body = part("body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification internal constructor(val title: String?, val body: String?)
}
