package br.com.selvevel.web.main

import android.app.Application

class MainApplication : Application() {

    companion object {
        @Volatile
        private var playing = false

        /** Set by [PlaybackService]: true once it starts a stream, false when it is destroyed. */
        fun setPlaying(playing: Boolean) {
            this.playing = playing
        }

        fun isPlaying(): Boolean = playing
    }
}
