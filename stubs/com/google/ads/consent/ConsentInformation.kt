// Stand-in for the Google Mobile Ads Consent SDK: it reaches no consent server. The user's consent
// status is kept on the device, UNKNOWN until one is set, and answered on the main thread.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE)

    fun setConsentStatus(consentStatus: ConsentStatus) {
        preferences.edit().putString(STATUS_KEY, consentStatus.name).apply()
    }

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post {
            if (publisherIds.isEmpty() || publisherIds.any { it.isBlank() }) {
                listener.onFailedToUpdateConsentInfo("No usable publisher id")
            } else {
                listener.onConsentInfoUpdated(ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name)!!))
            }
        }
    }

    companion object {
        private const val STATUS_KEY = "consent_status"

        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
