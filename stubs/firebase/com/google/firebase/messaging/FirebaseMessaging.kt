// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google
// Play services and Google's servers. FirebaseMessaging hands out one token per install, kept in the
// app's SharedPreferences. With no FirebaseApp (and no ContentProvider to capture a Context) it reads
// the application through android.app.ActivityThread.currentApplication(): a plain static call that
// the android-all jar compiles against, and that Robolectric shadows to return the test application.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = try {
            Tasks.forResult(installToken())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    @Synchronized
    private fun installToken(): String {
        val prefs = ActivityThread.currentApplication()
            .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("token", it).apply() }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
