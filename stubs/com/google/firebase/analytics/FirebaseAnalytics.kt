// Stand-in for Firebase Analytics (com.google.firebase.analytics): events go to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    /**
     * Only logs, sends nothing.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params ?: ""}")
    }

    object Event {
        const val APP_OPEN = "app_open"
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
