/*
 * Finds which optional audio effects the device offers, then builds an equalizer, plus bass boost,
 * virtualizer and preset reverb where supported, all bound to one audio session. The support flags
 * must be set before createEffects runs, because creation and the enable/disable calls read them
 * to decide which effect objects exist. The constructor then derives EqualizerLimits from the live
 * equalizer and wraps those limits in an EqualizerController. Whether preset reverb counts as
 * supported depends on PlayerState.isPlaying at the moment detection runs. releaseAll frees every
 * effect and clears initialized, and createEffects can rebuild them for a new session.
 */
package com.evterex.musicplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.util.Log;

public class AudioEffectsManager {

    private EqualizerController presetManager;
    private EqualizerLimits equalizerLimits;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;

    /**
     * Set only by queryAvailableEffects, detectLegacyEffects or the reverb setter, and read by
     * createEffects, enableEffects and disableEffects to pick which effects to build and toggle.
     */
    private boolean bassBoostSupported = false;
    private boolean virtualizerSupported = false;
    private boolean presetReverbSupported = false;
    private boolean initialized = false;
    /**
     * Only stored and returned here; changing it does not enable or disable any effect object,
     * which enableEffects and disableEffects do.
     */
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EqualizerLimits getEqualizerLimits() {
        return equalizerLimits;
    }

    public EqualizerController getPresetManager() {
        return presetManager;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Order matters: both detection calls fill the support flags that createEffects reads, and
     * EqualizerLimits needs the equalizer that createEffects has just built.
     */
    public AudioEffectsManager(int audioSessionId) {

        queryAvailableEffects();
        detectLegacyEffects();
        logSupportStatus();

        // With force false, releaseAll runs first; on a new object every effect field is still
        // null, so nothing is released.
        createEffects(audioSessionId, false);

        equalizerLimits = new EqualizerLimits(getEqualizer());

        presetManager = new EqualizerController(equalizerLimits);

    }

    public PresetReverb getPresetReverb() {
        return presetReverb;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public boolean isBassBoostSupported() {
        return bassBoostSupported;
    }

    public boolean isVirtualizerSupported() {
        return virtualizerSupported;
    }

    public boolean isPresetReverbSupported() {
        return presetReverbSupported;
    }

    /**
     * Changes whether the next createEffects builds a reverb and whether enableEffects and
     * disableEffects touch presetReverb.
     */
    public void setPresetReverbSupported(boolean presetReverbSupported) {
        this.presetReverbSupported = presetReverbSupported;
    }

    /**
     * Each non-null effect is released and its field nulled, so calling this twice does no harm;
     * if a release throws, the later effects stay untouched, initialized stays as it was and the
     * error is only logged.
     */
    public void releaseAll() {
        try {
            if (null != equalizer) {
                equalizer.release();
                equalizer = null;
            }
            if (null != bassBoost) {
                bassBoost.release();
                bassBoost = null;
            }
            if (null != virtualizer) {
                virtualizer.release();
                virtualizer = null;
            }
            if (null != presetReverb) {
                presetReverb.release();
                presetReverb = null;
            }
            initialized = false;
        } catch (Exception e) {
            Log.e("PH ReleaseResources", "Exception inside releaseEqualizerResources() of PlayHelper");
            e.printStackTrace();
        }
    }

    /**
     * force true skips the releaseAll step; the first constructor argument of each effect is its
     * priority, here 1.
     */
    public void createEffects(int sessionId, boolean force) {
        if (!force) {
            try {
                releaseAll();
            } catch (Exception e) {
                return;
            }

        }

        // The equalizer is built whatever the flags say; the other three depend on their support
        // flag.
        equalizer = new Equalizer(1,sessionId);

        if(bassBoostSupported) {
            bassBoost = new BassBoost(1,sessionId);
        }
        if(virtualizerSupported) {
            virtualizer = new Virtualizer(1,sessionId);
        }
        if(presetReverbSupported) {
            presetReverb = new PresetReverb(1,sessionId);
        }

        initialized = true;
    }

    /**
     * From JELLY_BEAN_MR2 on, each descriptor's type UUID is compared with the known effect types;
     * these flags are only ever set to true here, apart from reverb, and any exception ends the
     * scan with the flags found so far.
     */
    public void queryAvailableEffects() {
        try {
            AudioEffect.Descriptor[] descriptors = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                descriptors = AudioEffect.queryEffects();
                for (AudioEffect.Descriptor desc : descriptors) {
                    Log.d("AvailEffects ", "Effect is " + desc.name + "  and type is " + desc.type.toString());
                    if (desc.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        bassBoostSupported = true;
                    } else if (desc.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                        virtualizerSupported = true;
                    } else if (desc.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                        // Preset reverb is left off while playback is active
                        if (PlayerState.isPlaying) {
                            presetReverbSupported = false;
                        } else {
                            presetReverbSupported = true;
                        }

                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Below JELLY_BEAN_MR2 the effect list is not queried, so bass boost and virtualizer are
     * marked supported without a check.
     */
    public void detectLegacyEffects() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bassBoostSupported = true;
                virtualizerSupported = true;
                // Preset reverb is left off while playback is active
                if (PlayerState.isPlaying) {
                    presetReverbSupported = false;
                } else {
                    presetReverbSupported = true;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * An exception is printed and skips every effect after the one that failed.
     */
    public void enableEffects() {
        try {
            equalizer.setEnabled(true);
            if (bassBoostSupported) {
                bassBoost.setEnabled(true);
            }
            if (virtualizerSupported) {
                virtualizer.setEnabled(true);
            }
            if (presetReverbSupported) {
                presetReverb.setEnabled(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same order as enableEffects, but any exception is dropped silently, so the effects after the
     * failing one stay enabled.
     */
    public void disableEffects() {
        try {
            equalizer.setEnabled(false);
            if (bassBoostSupported) {
                bassBoost.setEnabled(false);
            }
            if (virtualizerSupported) {
                virtualizer.setEnabled(false);
            }
            if (presetReverbSupported) {
                presetReverb.setEnabled(false);
            }
        } catch ( Exception e) {

        }
    }

    private void logSupportStatus() {
        Log.d("AvailEffects", "IS Bass Boost Supported  ---->" + bassBoostSupported);
        Log.d("AvailEffects", " Is virtualizer supported  --->"+virtualizerSupported);
        Log.d("AvailEffects", " Is PresetReverb Supported ---->"+presetReverbSupported);
    }

}
