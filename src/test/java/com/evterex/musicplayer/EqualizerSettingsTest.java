/*
 * Drives EqualizerSettings and SettingsMainActivity through Robolectric with a player started in
 * setUp. Each test then checks the effects in MyApplication's AudioEffectsManager and the static
 * PlayerState, EqualizerState and ThemeSettings values. setUp resets every one of those statics,
 * since they outlive a single activity and would otherwise carry over between tests. The helpers
 * open a screen or act on it, then idle the main looper so posted work has run before anything is
 * asserted. Values are checked for persistence by closing a screen, overwriting the statics and
 * reloading them through MediaUtils, or by opening a fresh screen.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The equalizer screen (EqualizerSettings, on the player's audio session) and the settings screen
 * (SettingsMainActivity). The host offers no bass boost, virtualizer or reverb, so those controls
 * are hidden; Robolectric's Equalizer has no level range and no presets, so DeviceEqualizer gives
 * it a device's: -1500..1500 mB and the presets Normal, Classical, Dance, Flat. It also keeps the
 * audio session the equalizer is made on, which Robolectric's AudioEffect shadow misses on SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerSettingsTest.DeviceEqualizer.class)
public class EqualizerSettingsTest {
    /**
     * Array order gives the preset indexes, so Classical is 1 and Flat is 3, as
     * builtInPresetAndFlatApply expects.
     */
    private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat"};

    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * The Equalizer this shadow belongs to, needed to run its real constructor.
         */
        @RealObject
        private Equalizer equalizer;
        private int session;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            session = audioSession;
            Shadow.invokeConstructor(Equalizer.class, equalizer,
                    ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
        }

        @Override
        public int getAudioSession() {
            return session;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            if (key.equals(param(1))) {
                return value(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                        AudioEffect.shortToByteArray((short) 1500)));
            }
            if (key.equals(param(7))) {
                return value(AudioEffect.shortToByteArray((short) PRESETS.length));
            }
            for (int i = 0; i < PRESETS.length; i++) {
                if (key.equals(param(8, i))) {
                    return value((PRESETS[i] + "\0").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            // Five bands, 0..4, matching the sliders slider_1..slider_5 that the tests use.
            for (int band = 0; band < 5; band++) {
                if (key.equals(param(2, band))) {
                    return value(AudioEffect.shortToByteArray((short) 0));
                }
            }
            return super.getDefaultParameter(key);
        }

        /**
         * Concatenates each int's bytes, so param(8, 2) is 8 bytes long. ByteBuffer.equals
         * compares the remaining bytes, so a freshly wrapped array matches an incoming key with
         * the same content.
         */
        private static ByteBuffer param(int... p) {
            byte[] bytes = new byte[0];
            for (int i : p) {
                bytes = AudioEffect.concatArrays(bytes, AudioEffect.intToByteArray(i));
            }
            return ByteBuffer.wrap(bytes);
        }

        private static Optional<ByteBuffer> value(byte[] bytes) {
            return Optional.of(ByteBuffer.wrap(bytes));
        }
    }

    private Application app;

    /**
     * Sets a two-song queue and a 10 s short-clip limit, then calls play() with mediaPlayer null;
     * the tests later read mediaPlayer's session from the player this call leaves behind.
     * EqualizerState.enabled is still false while play() runs and becomes true only afterwards,
     * the state in which the switch is expected checked.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        PlaybackState.queueIds = new ArrayList<>(Arrays.asList("1", "2"));
        PlaybackState.currentPosition = 0;
        PlaybackState.currentId = null;
        PlayHelperFunctions.mediaPlayer = null;
        PlayHelperFunctions.context = app;
        PlayerState.isPlaying = false;
        PlayerState.shortClipsMillis = 10000;
        PlayerState.albumViewType = 0;
        PlayerState.equalizerMode = 0;
        PlayerState.fullAlbumArt = true;
        PlayerState.screenOn = false;
        PlayerState.floatingLyrics = false;
        ThemeSettings.setTheme(0);
        EqualizerState.enabled = false;
        EqualizerState.presetPosition = 0;
        EqualizerState.manualLevels = new ArrayList<>();
        EqualizerState.reverbDisabled = false;
        EqualizerState.reverbPreset = 0;
        EqualizerState.bassBoostLevel = 0;
        EqualizerState.virtualizerLevel = 0;
        PlayHelperFunctions.play();
        EqualizerState.enabled = true;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including work the screens post from their
        // click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<EqualizerSettings> openEqualizer() {
        ActivityController<EqualizerSettings> controller = Robolectric.buildActivity(EqualizerSettings.class).setup();
        idle();
        return controller;
    }

    private ActivityController<SettingsMainActivity> openSettings() {
        ActivityController<SettingsMainActivity> controller = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        idle();
        return controller;
    }

    private AudioEffectsManager effects() {
        // The same AudioEffectsManager the equalizer screen holds, as the first test asserts with
        // assertSame.
        return ((MyApplication) app).getEffectsHolder().getAudioEffects();
    }

    /** A tap on a slider at this fraction of its width, as a finger would do it. */
    private static int tap(Activity screen, int sliderId, float fraction) {
        SeekBar slider = screen.findViewById(sliderId);
        // The x position is taken from the slider's laid-out width, so the resulting progress
        // depends on layout and is returned rather than assumed.
        float x = slider.getWidth() * fraction;
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return slider.getProgress();
    }

    /**
     * Maps progress 0..100 linearly onto -1500..1500 mB in integer steps: 50 gives 0 and 90 gives
     * 1200.
     */
    private static int level(int progress) {
        return -1500 + 3000 * progress / 100;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks an item of a settings row's list dialog. */
    private static void pick(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        // pick expects the support-library AlertDialog, while enterShortClips below expects the
        // platform one; a row that changes its dialog class breaks the matching cast.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the item at that position, with the same value as its id.
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    private static void enterShortClips(Activity screen, String seconds) {
        screen.findViewById(R.id.short_clips_select).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.short_clips_seconds_text)).setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void equalizerOpensOnThePlayersSession() {
        EqualizerSettings screen = openEqualizer().get();

        assertSame(effects(), screen.effects);
        Equalizer equalizer = effects().getEqualizer();
        assertEquals(PlayHelperFunctions.mediaPlayer.getAudioSessionId(),
                ((DeviceEqualizer) Shadow.extract(equalizer)).getAudioSession());
        assertTrue(equalizer.getEnabled());
        // The four presets reported by the shadow come first, with Manual appended after them.
        assertEquals(Arrays.asList("Normal", "Classical", "Dance", "Flat", "Manual"), screen.presetNames);
        assertEquals(View.GONE, screen.findViewById(R.id.bass_boost).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.preset_reverb_spinner).getVisibility());
    }

    @Test
    public void bandSliderChangesThatBandsLevel() {
        EqualizerSettings screen = openEqualizer().get();

        // slider_3 drives band 2, since sliders are numbered from 1 and bands from 0.
        int progress = tap(screen, R.id.slider_3, 0.9f);

        Equalizer equalizer = effects().getEqualizer();
        assertTrue(progress > 50);
        assertEquals(level(progress), equalizer.getBandLevel((short) 2));
        // Band 1 stays 0: one slider moves only its own band.
        assertEquals(0, equalizer.getBandLevel((short) 1));
        assertEquals("Manual", screen.presetSpinner.getSelectedItem());
        // manualLevels stores slider progress, not millibels, at the band's index.
        assertEquals(progress, (int) EqualizerState.manualLevels.get(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_button_outer).getVisibility());
    }

    @Test
    public void builtInPresetAndFlatApply() {
        EqualizerSettings screen = openEqualizer().get();
        Equalizer equalizer = effects().getEqualizer();

        // Spinner item 1 is Classical, preset 1.
        screen.presetSpinner.setSelection(1);
        idle();
        assertEquals(1, equalizer.getCurrentPreset());

        // Moves band 4 off zero first, so the Flat check below has something to undo.
        tap(screen, R.id.slider_5, 0.2f);
        assertNotEquals(0, equalizer.getBandLevel((short) 4));
        screen.findViewById(R.id.flat).performClick();
        idle();

        assertEquals("Flat", screen.presetSpinner.getSelectedItem());
        assertEquals(3, equalizer.getCurrentPreset());
        for (short band = 0; band < 5; band++) {
            assertEquals(0, equalizer.getBandLevel(band));
        }
        // Progress 50 is level 0 on a 0..100 slider.
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.slider_5)).getProgress());
    }

    @Test
    public void userPresetIsSavedAndComesBack() {
        ActivityController<EqualizerSettings> controller = openEqualizer();
        EqualizerSettings screen = controller.get();
        int progress = tap(screen, R.id.slider_3, 0.8f);

        screen.findViewById(R.id.savepreset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Road trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Road trip", screen.presetSpinner.getSelectedItem());
        controller.pause().stop().destroy();

        Equalizer equalizer = effects().getEqualizer();
        // Band 2 is zeroed behind the screen's back, so the check below shows the reopened screen
        // reapplying the saved preset.
        equalizer.setBandLevel((short) 2, (short) 0);
        screen = openEqualizer().get();

        // The user preset sits after the device presets and before Manual.
        assertEquals(Arrays.asList("Normal", "Classical", "Dance", "Flat", "Road trip", "Manual"), screen.presetNames);
        assertEquals("Road trip", screen.presetSpinner.getSelectedItem());
        assertEquals(progress, ((SeekBar) screen.findViewById(R.id.slider_3)).getProgress());
        assertEquals(level(progress), equalizer.getBandLevel((short) 2));
    }

    @Test
    public void switchTurnsTheEffectsOffAndOnAndIsRemembered() {
        ActivityController<EqualizerSettings> controller = openEqualizer();
        SwitchCompat toggle = controller.get().findViewById(R.id.switchForActionBar);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Turning the switch off releases the equalizer and disables the sliders.
        assertFalse(effects().isEnabled());
        assertNull(effects().getEqualizer());
        assertFalse(controller.get().findViewById(R.id.slider_1).isEnabled());
        // The flag is forced on before reloading, so reading back false proves the off state was
        // saved.
        EqualizerState.enabled = true;
        MediaUtils.loadEqualizerSettings(app);
        assertFalse(EqualizerState.enabled);
        controller.pause().stop().destroy();

        controller = openEqualizer();
        toggle = controller.get().findViewById(R.id.switchForActionBar);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(effects().getEqualizer().getEnabled());
        assertTrue(controller.get().findViewById(R.id.slider_1).isEnabled());
        controller.pause().stop().destroy();

        // the next song's session gets the effects again
        Equalizer before = effects().getEqualizer();
        // A new song means a new player session, so a new enabled Equalizer must be made on it.
        PlayHelperFunctions.playNext(app);
        Equalizer equalizer = effects().getEqualizer();
        assertNotSame(before, equalizer);
        assertTrue(equalizer.getEnabled());
        assertEquals(PlayHelperFunctions.mediaPlayer.getAudioSessionId(),
                ((DeviceEqualizer) Shadow.extract(equalizer)).getAudioSession());
    }

    @Test
    public void withoutAPlayerTheEqualizerPointsToTheSystemOneAndCloses() {
        PlayHelperFunctions.mediaPlayer = null;

        // Only create() runs, since the screen finishes itself during creation when no player
        // exists.
        ActivityController<EqualizerSettings> controller = Robolectric.buildActivity(EqualizerSettings.class).create();

        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please use System Equalizer instead."));
        controller.destroy();
    }

    @Test
    public void reverbThatFailsHidesItsControls() {
        // The player is paused here before the reverb is made available.
        PlayHelperFunctions.pause();
        // Registering a preset-reverb descriptor makes the host report the effect, so its controls
        // start out visible.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_PRESET_REVERB.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "Reverb", "host"));
        EqualizerSettings screen = openEqualizer().get();
        assertEquals(View.VISIBLE, screen.reverbSpinner.getVisibility());

        ((ShadowAudioEffect) Shadow.extract(effects().getPresetReverb())).setErrorCode(AudioEffect.ERROR_BAD_VALUE);
        // With the reverb's shadow set to fail, picking item 2 must mark reverb unsupported and
        // hide both spinner and label.
        screen.reverbSpinner.setSelection(2);
        idle();

        assertFalse(effects().isPresetReverbSupported());
        assertEquals(View.GONE, screen.reverbSpinner.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.preset_reverb_label).getVisibility());
    }

    @Test
    public void eachSettingsRowChangesAndKeepsItsValue() {
        // a device with a system equalizer panel, so the equalizer row is offered
        ResolveInfo panel = new ResolveInfo();
        // Registered under the action that opens the audio-effect control panel.
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "system.equalizer";
        panel.activityInfo.name = "Panel";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), panel);
        ActivityController<SettingsMainActivity> controller = openSettings();
        SettingsMainActivity screen = controller.get();

        pick(screen, R.id.album_view_select, 1);
        pick(screen, R.id.equalizer_option_select, 1);
        // Each of the three rows is clicked once, flipping fullAlbumArt from true and screenOn and
        // floatingLyrics from false, as asserted after the reload.
        screen.findViewById(R.id.lock_screen_select).performClick();
        screen.findViewById(R.id.screen_on_select).performClick();
        screen.findViewById(R.id.floating_lyrics_select).performClick();
        enterShortClips(screen, "20");
        assertEquals("Album view type - LIST VIEW", text(screen, R.id.album_view));
        assertEquals("Use System Equalizer", text(screen, R.id.equalizer_option));
        assertEquals("20 seconds", text(screen, R.id.short_clips_seconds));
        // The screen is paused before the statics are overwritten; loadPreferences must then bring
        // back the values chosen above.
        controller.pause();

        PlayerState.albumViewType = 0;
        PlayerState.equalizerMode = 0;
        PlayerState.fullAlbumArt = true;
        PlayerState.screenOn = false;
        PlayerState.floatingLyrics = false;
        PlayerState.shortClipsMillis = 10000;
        MediaUtils.loadPreferences(app);
        assertEquals(1, PlayerState.albumViewType);
        assertEquals(1, PlayerState.equalizerMode);
        assertFalse(PlayerState.fullAlbumArt);
        assertTrue(PlayerState.screenOn);
        assertTrue(PlayerState.floatingLyrics);
        // 20 seconds is stored as 20000 ms.
        assertEquals(20000, PlayerState.shortClipsMillis);

        screen = openSettings().get();
        assertEquals("Album view type - LIST VIEW", text(screen, R.id.album_view));
        assertFalse(((CheckBox) screen.findViewById(R.id.full_album_art_check_box)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.floating_lyrics_option_check_box)).isChecked());
        assertEquals("20 seconds", text(screen, R.id.short_clips_seconds));
    }

    @Test
    public void themeChangeRecoloursTheScreens() {
        int darkBackground = ThemeSettings.backgroundColor;
        // MainActivity is started and paused in the background so its recolouring can be checked
        // when it resumes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        ActivityController<SettingsMainActivity> controller = openSettings();
        // No control-panel activity is registered in this test, so the equalizer row is hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.equalizer_option_select).getVisibility());

        // Item 1 is the light theme, index 1 in ThemeSettings.
        pick(controller.get(), R.id.theme_select, 1);
        SettingsMainActivity screen = controller.get();
        assertEquals(1, ThemeSettings.themeIndex);
        assertNotEquals(darkBackground, ThemeSettings.backgroundColor);
        assertEquals("Light Theme", text(screen, R.id.current_theme));
        assertEquals(ThemeSettings.backgroundColor,
                ((ColorDrawable) screen.findViewById(R.id.outer_window).getBackground()).getColor());
        assertEquals(ThemeSettings.textColor, ((TextView) screen.findViewById(R.id.album_view)).getCurrentTextColor());
        EqualizerSettings equalizer = openEqualizer().get();
        assertEquals(ThemeSettings.backgroundColor,
                ((ColorDrawable) equalizer.findViewById(R.id.outerWindow).getBackground()).getColor());
        main.resume();
        idle();
        assertEquals(ThemeSettings.backgroundColor,
                ((ColorDrawable) main.get().findViewById(R.id.secondFragOuter).getBackground()).getColor());

        // Index 2 is gloss, which adds the background picker and an image behind the screen.
        pick(screen, R.id.theme_select, 2);
        screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gloss_bg_select).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.outer_bg)).getDrawable());
        controller.pause();
        // Resetting to 0 and reloading preferences must restore index 2 from storage.
        ThemeSettings.setTheme(0);
        MediaUtils.loadPreferences(app);
        assertEquals(2, ThemeSettings.themeIndex);
    }

    private List<String> songTitles() {
        List<String> titles = new ArrayList<>();
        // The catalogue as CursorFactory returns it, with the short-clip limit applied.
        Cursor cursor = CursorFactory.queryAllTracks(app);
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    @Test
    public void shortClipsChangesWhichSongsTheListsShow() {
        // Six songs pass the 10 s limit set in setUp.
        assertEquals(6, songTitles().size());

        enterShortClips(openSettings().get(), "20");

        // At a 20 s limit only these three titles remain, in the order the query returns them.
        assertEquals(Arrays.asList("City Lights", "Morning Light", "Neon Rain"), songTitles());
    }

    @Test
    public void blankOrOverlongShortClipsEntryIsRefused() {
        SettingsMainActivity screen = openSettings().get();

        // An empty entry and a 20-digit number, which is beyond Long.MAX_VALUE, are both expected
        // to be refused with the limit and its label unchanged.
        for (String seconds : new String[]{"", "99999999999999999999"}) {
            enterShortClips(screen, seconds);

            assertEquals("Please enter a valid second!", ShadowToast.getTextOfLatestToast());
            assertEquals(10000, PlayerState.shortClipsMillis);
            assertEquals("10 seconds", text(screen, R.id.short_clips_seconds));
        }
    }
}
