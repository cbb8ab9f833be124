/*
 * Drives the app's launcher activity under Robolectric and checks its full-bright screen, tap
 * toggling, colour picker, ad consent handling and back button. Every test starts the activity
 * through launch, which sets the network country before setup, so the country-based ad choice is
 * fixed when the activity is created. Ad requests are read back from the banner view and, by
 * reflection, from the private interstitial field. npa reads the "npa" extra keyed by
 * AdMobAdapter: "1" marks a non-personalized request and null a personalized one. Tests write
 * preferences and consent status before creating the activity or before resuming it, so the
 * activity reads the new values.
 */
package com.sysazo.flashlightscreen

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BrightDisplayActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The default preference store, which holds the hide-statusbar, sound and vibrate keys that
     * the tests switch.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Starts the manifest's launcher activity, as the launcher would, in the given network country.
    private fun launch(country: String? = "us"): ActivityController<BrightDisplayActivity> {
        // The launch intent is null when the manifest marks no launcher activity, and !! then
        // fails the test.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<BrightDisplayActivity>
        val controller = Robolectric.buildActivity(activityClass, intent)
        // The country is set before setup so it is in place when the activity is created; null and
        // "" are valid inputs for the locale fallback test.
        shadowOf(controller.get().getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(country)
        // By the time setup returns, main-thread work posted during creation has run, so the
        // consent answer and the interstitial load have arrived.
        return controller.setup()
    }

    /**
     * request!! fails the test if the banner was never loaded.
     */
    private fun banner(activity: BrightDisplayActivity) =
        activity.findViewById<AdView>(R.id.adView_BrightDisplayActivity).request!!

    /**
     * The field is null until an interstitial has loaded.
     */
    private fun interstitial(activity: BrightDisplayActivity) =
        BrightDisplayActivity::class.java.getDeclaredField("mInterstitialAd")
            .apply { isAccessible = true }.get(activity) as InterstitialAd?

    private fun npa(request: AdRequest) = request.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")

    @Test
    fun opensFullBrightAndGivesTheScreenBackOnPause() {
        val controller = launch()
        val activity = controller.get()
        val window = activity.window
        assertTrue(activity.findViewById<View>(R.id.display_holder).isShown)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(1f, window.attributes.screenBrightness)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, window.decorView.systemUiVisibility)

        // Pausing sets brightness back to BRIGHTNESS_OVERRIDE_NONE (-1, the system value) and
        // clears keep-screen-on.
        controller.pause()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // commit writes synchronously, so the resume on the next line sees the change.
        preferences.edit().putBoolean("check_box_preference_hide_statusbar", false).commit()
        controller.resume()
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.decorView.systemUiVisibility)
    }

    @Test
    fun tapHidesAndShowsFabAndBannerTogether() {
        val activity = launch().get()
        val screen = activity.findViewById<View>(R.id.layout_bright_display)
        val fab = activity.findViewById<View>(R.id.fab)
        val banner = activity.findViewById<View>(R.id.adView_BrightDisplayActivity)
        screen.performClick()
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(fab.visibility, banner.visibility))
        // A second tap reverses the first; the fab and the banner always change together.
        screen.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(fab.visibility, banner.visibility))
    }

    @Test
    fun fabPlaysSoundAndVibratesWhenEnabledAndOpensThePicker() {
        val activity = launch().get()
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        val players = ArrayList<ShadowMediaPlayer>()
        // Every player gets a 200 ms duration with no preparation delay, so MediaPlayer.create can
        // succeed; the create listener records each player it makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        val fab = activity.findViewById<View>(R.id.fab)

        fab.performClick()
        // Sound and vibrate are off by default, so the first tap makes no player and no vibration.
        assertTrue(players.isEmpty())
        assertEquals(0L, vibrator.milliseconds)

        preferences.edit().putBoolean("check_box_preference_sound", true)
            .putBoolean("check_box_preference_vibrate", true).commit()
        fab.performClick()
        // single() also checks that only the second tap made a player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(50L, vibrator.milliseconds)

        val swatches = swatches()
        val colors = activity.resources.getIntArray(R.array.color_choices).toList()
        // The picker shows one swatch for each colour of color_choices, in array order.
        assertEquals(colors, swatches.map(::colorOf))
        // Only the green swatch is marked as the current colour.
        assertEquals(listOf(Color.GREEN), swatches.filter { it.isSelected }.map(::colorOf))
    }

    private fun swatches(): List<View> {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // android.R.id.custom holds the view given to the AlertDialog, and its first child is the
        // swatch grid.
        val grid = dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    /**
     * The swatch colour is the default colour of its GradientDrawable's ColorStateList.
     */
    private fun colorOf(swatch: View) = (swatch.background as GradientDrawable).color!!.defaultColor

    @Test
    fun pickedColourTintsTheHolderOnlyUnderItsTag() {
        val activity = launch().get()
        val holder = activity.findViewById<FrameLayout>(R.id.display_holder)
        // A colour sent under a tag other than the picker's leaves the holder untinted.
        activity.onColorSelected(Color.RED, "toolbar")
        assertNull(holder.backgroundTintList)

        preferences.edit().putBoolean("check_box_preference_hide_statusbar", false).commit()
        activity.findViewById<View>(R.id.fab).performClick()
        // toInt turns the unsigned ARGB literal into the negative Int that resources return;
        // single fails unless the array holds this colour exactly once.
        val red = swatches().single { colorOf(it) == 0xFFF44336.toInt() }
        red.performClick()
        assertEquals(0xFFF44336.toInt(), holder.backgroundTintList!!.defaultColor)
        // The status bar shows after the pick because the hide-statusbar preference was turned off
        // before it.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.window.decorView.systemUiVisibility)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun listedCountriesGetTheBannerByTheirConsentOthersPersonalized() {
        val consent = ConsentInformation.getInstance(context)
        // Germany with the consent still UNKNOWN gets a non-personalized banner; stored
        // PERSONALIZED consent turns it personalized.
        assertEquals("1", npa(banner(launch("de").get())))
        consent.setConsentStatus(ConsentStatus.PERSONALIZED)
        assertNull(npa(banner(launch("de").get())))

        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        // Outside the listed countries, the banner is personalized even under NON_PERSONALIZED
        // consent.
        assertNull(npa(banner(launch("us").get())))
        for (country in listOf("gb", "gr")) assertEquals("1", npa(banner(launch(country).get())))
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // A null or empty network country falls back to the default locale's country, here
            // Germany.
            assertEquals("1", npa(banner(launch(null).get())))
            assertEquals("1", npa(banner(launch("").get())))
        } finally {
            // The default locale is restored so the German locale doesn't reach later tests.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun everyoneGetsTheInterstitialByTheirConsent() {
        // Unlike the banner, the interstitial follows consent in the US as well: UNKNOWN consent
        // gives "1".
        assertEquals("1", npa(interstitial(launch("us").get())!!.request))
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED)
        val ad = interstitial(launch("us").get())!!
        assertNull(npa(ad.request))
        assertEquals(context.getString(R.string.fullSCreen), ad.adUnitId)
    }

    @Test
    fun backShowsALoadedInterstitialAndFinishes() {
        val activity = launch().get()
        activity.onBackPressed()
        // The ad's toast names its unit id, and the activity finishes after showing the ad.
        assertEquals("Interstitial ad " + context.getString(R.string.fullSCreen), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)

        // Back is queued before the consent answer, so no interstitial has loaded yet.
        val early = Robolectric.buildActivity(BrightDisplayActivity::class.java)
        Handler(Looper.getMainLooper()).post { early.get().onBackPressed() }
        early.setup()
        // The only toast is the first activity's, so the early back finished the activity without
        // showing an ad.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(early.get().isFinishing)
    }

    @Test
    fun savedStateKeepsThePersonalizedMode() {
        val state = Bundle()
        launch().saveInstanceState(state)
        // A default US launch saves the personalized mode as true.
        assertTrue(state.getBoolean("show.personal.ads.key"))
    }
}
