package com.evterex.musicplayer;

import java.util.ArrayList;

/**
 * The saved equalizer state, held in static fields; MediaUtils saveEqualizerSettings and
 * loadEqualizerSettings keep it in the preferences. manualLevels holds slider positions 0..100,
 * one per band.
 */
public class EqualizerState {
    public static boolean enabled;
    public static int presetPosition;
    public static ArrayList<Integer> manualLevels = new ArrayList<Integer>();
    public static boolean reverbDisabled;
    public static int reverbPreset;
    public static int bassBoostLevel;
    public static int virtualizerLevel;
}
