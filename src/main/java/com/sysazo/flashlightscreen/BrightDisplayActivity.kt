/*
 * Shows a full-screen coloured panel at maximum brightness and keeps the screen on while the
 * activity is resumed; both are undone in onPause. Tapping the background shows or hides the
 * floating button and the banner together, and the button opens a colour dialog whose choice tints
 * the display holder. onCreate starts two separate ad flows: the banner asks for consent only for
 * users that isEuUser matches, while the interstitial always asks. Both flows share
 * mShowPersonlAds (banner only) and mInterstitialAd, which onBackPressed shows if a load has
 * succeeded.
 */
package com.sysazo.flashlightscreen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kizitonwose.colorpreference.ColorDialog
import com.kizitonwose.colorpreference.ColorShape
import com.sysazo.flashlightscreen.marcasralib.audio.Sound
import java.util.Locale

/**
 * ColorDialog reports the chosen colour back through onColorSelected, passing the tag that was set
 * on the builder.
 */
class BrightDisplayActivity : AppCompatActivity(),ColorDialog.OnColorSelectedListener {

    /**
     * Stays null until an interstitial load succeeds, and is set back to null when a load fails;
     * onBackPressed depends on this.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Duration in milliseconds, passed straight to Vibrator.vibrate.
     */
    private var VIBRATION_MILSECONDS : Long = 50
    private val TOOLBAR_PICKER_TAG = "toolbar"
    /**
     * Set on the dialog in the fab handler and checked in onColorSelected, so only this picker's
     * answers tint the display.
     */
    private val BACKGROUND_PICKER_TAG = "background"

    /**
     * Must be assigned in onCreate before checkAdConsent, because the non-EU branch calls loadAds
     * straight away.
     */
    private lateinit var mAdView : AdView


    /**
     * Saved in onSaveInstanceState and restored in onCreate, but overwritten whenever loadAds runs
     * again.
     */
    private var mShowPersonlAds: Boolean = true
    private val SHOW_PERSONAL_ADS_KEY = "show.personal.ads.key"
    private var consentForm: ConsentForm? = null

    val TAG = "BrightDisplayActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bright_display)

        supportActionBar?.hide()


        // Visibility of the fab decides the new state for both views. For example, a VISIBLE fab
        // makes both INVISIBLE, which keeps their layout space and so leaves the panel from
        // resizing.
        findViewById<RelativeLayout>(R.id.layout_bright_display).setOnClickListener {
            if (findViewById<FloatingActionButton>(R.id.fab).visibility == View.VISIBLE) {
                findViewById<AdView>(R.id.adView_BrightDisplayActivity).visibility = View.INVISIBLE
                findViewById<FloatingActionButton>(R.id.fab).visibility = View.INVISIBLE
            } else {
                findViewById<AdView>(R.id.adView_BrightDisplayActivity).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            }

        }


            // Plays the sound and vibrates only if their preferences are on, then opens the
            // picker. The picker always preselects GREEN, whatever tint is currently applied.
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                if (preferences.getBoolean("check_box_preference_sound", false)) {
                    val sound = Sound(this@BrightDisplayActivity)
                    sound.playSound_adjustment_move(this@BrightDisplayActivity)
                }

                vibrate()

                ColorDialog.Builder(this@BrightDisplayActivity)
                    .setColorShape(ColorShape.SQUARE)
                    .setColorChoices(R.array.color_choices)
                    .setSelectedColor(Color.GREEN)
                    .setTag(BACKGROUND_PICKER_TAG)
                    .show()

            }


        // Null on a fresh start, so the field keeps its default of true.
        if (savedInstanceState != null) {

            mShowPersonlAds = savedInstanceState.getBoolean(SHOW_PERSONAL_ADS_KEY)
        }

        // Assigned here, before either consent check, so that loadAds never touches an
        // uninitialised banner.
        mAdView = findViewById(R.id.adView_BrightDisplayActivity)

        // The banner and interstitial flows run independently, so each makes its own consent
        // request and may finish in either order.
        checkAdConsent()
        checkAdConsentInterstitial()

        }


    /**
     * Answers from any other tag are ignored. The status-bar preference is applied again here as
     * well as in onResume. The tint is not stored, so a recreated activity starts from the
     * layout's own colour.
     */
    override fun onColorSelected(newColor: Int, tag: String) {
        if (tag == BACKGROUND_PICKER_TAG) {
            var preferences = PreferenceManager.getDefaultSharedPreferences(this)
// get check_box_preference_hide_statusbar key if true hide status bar otherwise not hide it.
            if (preferences.getBoolean("check_box_preference_hide_statusbar", true)) {
                //hide status bar
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                // show status bar
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
            Log.i("onColorSelected: ","enter")
            findViewById<FrameLayout>(R.id.display_holder).backgroundTintList = ColorStateList.valueOf(newColor)
            Log.i("onColorSelected: ","tag: "+tag+"newColor: "+newColor)
        }
    }

    override fun onResume() {
        super.onResume()
        var preferences = PreferenceManager.getDefaultSharedPreferences(this)
// get check_box_preference_hide_statusbar key if true hide status bar otherwise not hide it.
        if (preferences.getBoolean("check_box_preference_hide_statusbar", true)) {
            //hide status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            // show status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        // Held only between onResume and onPause, so the screen may sleep normally once the
        // activity is no longer in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        toggleBrightness(true)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Hands brightness back to the system setting, so leaving the activity does not leave the
        // window forced to full.
        toggleBrightness(false)
    }

    override fun onBackPressed() {
        try {
            // If no interstitial has loaded, the !! throws and the empty catch swallows it, so
            // back navigation still goes ahead. Otherwise the ad is shown while the activity
            // finishes.
            mInterstitialAd!!.show(this)
        } catch (e: Exception) {

        }
        super.onBackPressed()
    }

    private fun toggleBrightness(increase: Boolean) {
        val lp = window.attributes
        // BRIGHTNESS_OVERRIDE_FULL forces maximum brightness. BRIGHTNESS_OVERRIDE_NONE hands control
        // back to the system setting.
        lp.screenBrightness = if (increase) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // Changing the LayoutParams copy has no effect until it is assigned back to the window.
        window.attributes = lp
    }

    fun vibrate(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Off by default, so a missing preference means no vibration.
        if (preferences.getBoolean("check_box_preference_vibrate", false)) {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VIBRATION_MILSECONDS)
        }

    }

    private fun checkAdConsent(){
        // Non-EU users get a personalised banner with no consent lookup. For EU users, UNKNOWN is
        // treated like NON_PERSONALIZED. If the lookup fails, no banner request is made at all.
        if(isEuUser(this)) {
            val consentInformation = ConsentInformation.getInstance(this)
            val publisherIds =arrayOf<String>(resources.getString(R.string.admob_publisher_id))
            consentInformation.requestConsentInfoUpdate(publisherIds, object: ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    when(consentStatus) {
                        ConsentStatus.PERSONALIZED -> loadAds(true)
                        ConsentStatus.NON_PERSONALIZED -> loadAds(false)
                        ConsentStatus.UNKNOWN -> loadAds(false)
                    }
                    Log.d(TAG, "onConsentInfoUpdated, Consent Status = ${consentStatus.name}")
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Log.d(TAG, "onFailedToUpdateConsentInfo - $errorDescription")
                }
            })
        } else {
            loadAds(true)
        }
    }

    /**
     * Records the choice first, then builds the request. The personalised request has no extras,
     * while the other adds the non-personalised bundle through AdMobAdapter.
     */
    private fun loadAds(showPersonlAds:Boolean) {
        mShowPersonlAds = showPersonlAds
        val adRequest = if(showPersonlAds) {
            AdRequest.Builder().build()
        } else {
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, getNonPersonalizedAdsBundle()).build()
        }
        // These callbacks only log. A failed banner load is not retried.
        mAdView.adListener = object : AdListener() {
            override fun onAdClosed() {
                Log.d(TAG, "onAdClosed Banner Ad")
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                Log.d(TAG, "onAdFailedToLoad Banner Ad")
            }
        }

        mAdView.loadAd(adRequest)
    }

    private fun getNonPersonalizedAdsBundle(): Bundle {
        val extras = Bundle()
        // The "npa" extra set to "1" is the AdMob flag that asks for non-personalised ads.
        extras.putString("npa", "1")
        return extras
    }
    /**
     * Unlike checkAdConsent, this path skips isEuUser and asks for consent for every user. An
     * empty failure callback leaves mInterstitialAd null, so back presses then show nothing.
     */
    private fun checkAdConsentInterstitial() {

        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds =arrayOf<String>(resources.getString(R.string.admob_publisher_id))
        consentInformation.requestConsentInfoUpdate(publisherIds, object: ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                /* ConsentInformation#requestConsentInfoUpdate reports one of the 3 values:
                    - ConsentStatus.PERSONALIZED
                    - ConsentStatus.NON_PERSONALIZED
                    - ConsentStatus.UNKNOWN
                */
                if(consentStatus == ConsentStatus.PERSONALIZED) {
                    loadAdsInterstitial(true)
                }
                if(consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    loadAdsInterstitial(false)
                }
                if(consentStatus == ConsentStatus.UNKNOWN) {
                    loadAdsInterstitial(false)
                }

                Log.d(TAG, "onConsentInfoUpdated, Consent Status = ${consentStatus.name}")

            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {

            }

        })

    }

    /**
     * Both branches load the same ad unit from R.string.fullSCreen and store the result in the
     * same field. They differ only in the npa extras on the request. Each call loads at most one
     * ad, and nothing here reloads it after it has been shown.
     */
    private fun loadAdsInterstitial(showPersonlAds: Boolean) {
        if(showPersonlAds) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, resources.getString(R.string.fullSCreen), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd
                    Log.i("AllInOneCompress", "onAdLoaded")
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error
                    Log.i("AllInOneCompress", loadAdError.message)
                    mInterstitialAd = null
                }
            })
        }
        else {
            val extras = Bundle()
            extras.putString("npa", "1")
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
            InterstitialAd.load(this, resources.getString(R.string.fullSCreen), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd
                    Log.i("AllInOneCompress", "onAdLoaded")
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error
                    Log.i("AllInOneCompress", loadAdError.message)
                    mInterstitialAd = null
                }
            })
        }}



    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the banner preference so that onCreate can read it back after recreation.
        outState.putBoolean(SHOW_PERSONAL_ADS_KEY, mShowPersonlAds)
    }

    /**
     * Uses the network country, and falls back to the default locale's country when that is null
     * or empty. The list also contains GB, CH, NO, IS and LI, so those countries count as EU here.
     */
    fun isEuUser(context: Context): Boolean {
        val telephonyManager = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var countryISO = telephonyManager.networkCountryIso
        // A null or empty network country falls back to the default locale's country.
        if (countryISO.isNullOrEmpty()) {
            countryISO = Locale.getDefault().country
        }
        val euCountries = listOf<String>("BE", "GR", "LT", "PT", "BG", "ES", "LU", "RO", "CZ", "FR", "HU", "SI",
            "DK", "HR", "MT", "SK", "DE", "IT", "NL", "FI", "EE", "CY", "AT", "SE", "IE", "LV", "PL", "GB",
            "CH", "NO", "IS", "LI")
        // The match is case-insensitive on the input. For example, a network ISO of "de" becomes
        // "DE" and returns true, while an empty ISO with a US locale gives "US" and returns false.
        return countryISO!!.toUpperCase() in euCountries
    }

}
