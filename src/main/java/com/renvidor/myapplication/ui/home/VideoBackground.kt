package com.renvidor.myapplication.ui.home

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays the video at uri full size behind other content. Playback starts only once the player is
 * prepared.
 */
@Composable
fun VideoBackground(uri: Uri) {
    // Keyed on the uri, so a new video builds a fresh player instead of keeping the old one.
    key(uri) {
        // onRelease stops playback when this view leaves composition, including when a new uri
        // changes the key.
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(uri)
                    // Looping and muted: it is only a backdrop.
                    setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mp.setVolume(0f, 0f)
                        // This is the VideoView's start(). Looping and mute are set on the player
                        // before it, so the first frame already plays silent.
                        start()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.stopPlayback() }
        )
    }
}
