package com.sysazo.flashlightscreen.marcasralib.audio

import android.content.Context
import android.media.MediaPlayer
import com.sysazo.flashlightscreen.R

/**
 * Short feedback sounds of the app.
 */
class Sound(context: Context) {

    // Plays the adjustment sound once; the player is released when it ends.
    fun playSound_adjustment_move(context: Context) {
        val player = MediaPlayer.create(context, R.raw.adjustment_move) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }
}
