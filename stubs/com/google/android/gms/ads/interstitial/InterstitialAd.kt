// Stand-in for the Google Mobile Ads SDK's interstitial ad: it reaches no ad server. A load hands
// an ad for the unit id back on the main thread; showing it puts up a Toast naming the ad.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor(val adUnitId: String, val request: AdRequest) {

    fun show(activity: Activity) {
        Toast.makeText(activity, "Interstitial ad $adUnitId", Toast.LENGTH_LONG).show()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError("No ad unit id"))
                } else {
                    callback.onAdLoaded(InterstitialAd(adUnitId, request))
                }
            }
        }
    }
}
