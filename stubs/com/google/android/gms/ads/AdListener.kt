// Stand-in for the Google Mobile Ads SDK's ad listener; the stand-in banner never calls it.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
