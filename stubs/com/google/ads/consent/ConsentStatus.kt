// Stand-in for the Google Mobile Ads Consent SDK's consent status.
package com.google.ads.consent

enum class ConsentStatus { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }
