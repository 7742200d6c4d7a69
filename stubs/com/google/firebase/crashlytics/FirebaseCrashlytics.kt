// Stand-in for the crash-reporting service's client (no registry here serves it): it keeps the
// collection setting and reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    var isCrashlyticsCollectionEnabled: Boolean = false
        private set

    /**
     * Kept in memory only, unlike Firebase, which persists the setting across launches.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
