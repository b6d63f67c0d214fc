package com.evterex.musicplayer;

import android.app.Application;

/**
 * Loads the saved settings, queue and theme when the process starts, and holds the one audio
 * effects chain of the process, which the equalizer screen and the player share.
 */
public class MyApplication extends Application {

    private final EffectsHolder effectsHolder = new EffectsHolder();

    @Override
    public void onCreate() {
        super.onCreate();
        AlbumArtHelper.appContext = this;
        PlayHelperFunctions.context = this;
        MediaUtils.loadPreferences(this);
    }

    public EffectsHolder getEffectsHolder() {
        return effectsHolder;
    }

    public static class EffectsHolder {
        private AudioEffectsManager audioEffects;

        public AudioEffectsManager getAudioEffects() {
            return audioEffects;
        }

        public void setAudioEffects(AudioEffectsManager audioEffects) {
            this.audioEffects = audioEffects;
        }
    }
}
