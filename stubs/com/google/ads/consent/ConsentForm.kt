// Stand-in for the Google Mobile Ads Consent SDK's consent form, which this app only declares.
package com.google.ads.consent

class ConsentForm
