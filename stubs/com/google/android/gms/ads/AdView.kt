// Stand-in for the Google Mobile Ads SDK's banner view: it reaches no ad server. A load keeps the
// request and shows the banner as a plain placeholder strip.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    var adListener: AdListener? = null

    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        text = "Ad"
    }
}
