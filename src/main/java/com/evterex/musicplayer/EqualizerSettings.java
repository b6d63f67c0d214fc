/*
 * Drives an equalizer screen that edits the audio effects attached to the shared media player
 * session: five band sliders, bass boost, virtualizer, a reverb preset spinner and a preset
 * spinner. The preset list holds the device's built-in presets first, then user-saved presets,
 * then a final Manual entry. onCreate binds the views, takes or creates an AudioEffectsManager,
 * reads the band count, level range and preset count, builds the spinners and restores
 * EqualizerState; onCreateOptionsMenu then wires the on/off switch and relies on those fields
 * being ready. Slider and spinner callbacks push changes into the effects, and saveSettings writes
 * the screen state back into EqualizerState and persistent storage when the equalizer is switched
 * off or the screen is destroyed. User presets live in PreferenceStore as a list of names plus one
 * list of slider positions per name.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to its own button, both spinners and every seek bar; each callback tells its sources
 * apart by comparing the view it receives against the stored fields.
 */
public class EqualizerSettings extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Taken from the application's effects holder, or created in onCreate and registered there, so
	 * this screen and playback act on the same manager.
	 */
	AudioEffectsManager effects;
	TextView bassBoostLabel = null,presetLabel=null;
	SeekBar bassBoostSeekBar = null, virtualizerSeekBar = null;
	TextView virtualizerLabel = null, reverbLabel = null, reverbHeadsetLabel = null;
	Button flatButton = null;
	Typeface regularTypeface, semiboldTypeface;
	/**
	 * presetNames mirrors the spinner order: built-ins first, so a built-in's list position equals
	 * its equalizer preset index, then saved names, then Manual last; builtInPresetNames holds
	 * only the first group.
	 */
	List<String> presetNames = null, builtInPresetNames = null;
	ScrollView scrollView = null;
	ImageButton savePresetButton = null;
	Spinner presetSpinner = null, reverbSpinner = null;
	HashMap<String, ArrayList<Integer>> userPresets = null;
	ArrayList<Integer> manualLevels = null;
	ArrayAdapter<String> presetAdapter = null;
	SwitchCompat equalizerSwitch = null;
	/**
	 * Defaults until loadEqualizerState replaces them with the equalizer's own limits; minLevel
	 * and maxLevel bound the band level that a slider position of 0..100 maps onto.
	 */
	int minLevel = 0, maxLevel = 100, presetCount = 0;
	/**
	 * Fixed at five views; bandCount decides how many of them are used, and the loops that index
	 * these arrays expect it to be at most five.
	 */
	SeekBar[] bandSliders = new SeekBar[5];
	TextView[] bandLabels = new TextView[5];
	int bandCount = 0;
	/**
	 * Set after the user drags a band slider, so that the next Manual selection only reveals the
	 * save button; onItemSelected clears it.
	 */
	boolean manualTouched = false;

	RelativeLayout saveButtonOuter;

	/**
	 * Runs after onCreate and reads presetNames, builtInPresetNames, saveButtonOuter and effects,
	 * which onCreate set up. The switch is checked before its listener is attached, so restoring
	 * the stored state does not fire the listener; enableEqualizer is called explicitly instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_equalizer, menu);
		MenuItem item = menu.findItem(R.id.equalizerSwitch);
		semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.otf");

		equalizerSwitch = (SwitchCompat) item.getActionView().findViewById(R.id.switchForActionBar);
		TextView eqLabel = (TextView) item.getActionView().findViewById(R.id.eq_label);
		eqLabel.setTypeface(semiboldTypeface);

		// Set the initial state of the equalizer
		if (EqualizerState.enabled) {
			equalizerSwitch.setChecked(true);
		}
		if (equalizerSwitch.isChecked()) {
			enableEqualizer();
		} else {
			// Off state: the stored preset is still shown on the sliders through the same
			// three-way choice as onItemSelected, and then the effects are switched off and
			// released.
			int presetPos = EqualizerState.presetPosition;
			String presetName = "";
			try {
				presetName = presetNames.get(presetPos);
			} catch (Exception e) {
			}
			Log.d("EQUALIZER", "Selected Preset is " + presetName);
			if (builtInPresetNames.contains(presetName)) {
				try {
					// Built-ins come first in presetNames, so the list position doubles as the
					// equalizer's preset index.
					effects.getEqualizer().usePreset((short) presetPos);
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveButtonOuter.setVisibility(View.GONE);
				updateBandSliders();
			} else if (presetName.equalsIgnoreCase("manual")) {
				setBandSliders(EqualizerState.manualLevels);
				saveButtonOuter.setVisibility(View.VISIBLE);
			} else {
				saveButtonOuter.setVisibility(View.GONE);
				ArrayList<Integer> list = loadPresetLevels(presetName);
				setBandSliders(list);
			}
			// Called last so that saveSettings inside it reads the spinner and sliders after they
			// show the stored preset.
			disableEqualizer();

		}
		// add listener
		equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					enableEqualizer();
				} else {
					disableEqualizer();
				}
			}
		});

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Order matters: loadEqualizerState must run before setUpEqualizerLayout, which needs
	 * presetCount and bandCount, and loadSettings needs the spinners that the layout step builds.
	 * Any exception in that chain shows a toast and finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);
		semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.otf");
		regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
		// show the up button in the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This slide-in is reversed in onBackPressed.
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		flatButton = (Button) findViewById(R.id.flat);
		flatButton.setTypeface(regularTypeface);
		flatButton.setOnClickListener(this);

		savePresetButton = (ImageButton) findViewById(R.id.savepreset);
		saveButtonOuter = (RelativeLayout) findViewById(R.id.save_button_outer);
		bandSliders = new SeekBar[5];
		bandLabels = new TextView[5];

		scrollView = (ScrollView) findViewById(R.id.outerWindow);
		// Theme 2 draws a scaled background image behind a translucent black inner layout; every
		// other theme uses a plain background colour.
		if (ThemeSettings.themeIndex == 2) {
			ImageView background = (ImageView) findViewById(R.id.outer_bg);
			background.setImageBitmap(
					MediaUtils.decodeBitmap(R.drawable.main_bg_1, MediaUtils.screenWidth, MediaUtils.screenHeight, getBaseContext()));
			LinearLayout innerLayout = (LinearLayout) findViewById(R.id.equalizerInner);
			innerLayout.setBackgroundColor(Color.parseColor("#77000000"));
		}

		else {
			scrollView.setBackgroundColor(ThemeSettings.backgroundColor);
		}
		bassBoostSeekBar = (SeekBar) findViewById(R.id.bass_boost);
		bassBoostSeekBar.setOnSeekBarChangeListener(this);
		bassBoostLabel = (TextView) findViewById(R.id.bass_boost_label);
		bassBoostLabel.setTypeface(regularTypeface);
		bassBoostLabel.setTextColor(ThemeSettings.textColor);

		virtualizerSeekBar = (SeekBar) findViewById(R.id.virtualizer);
		virtualizerSeekBar.setOnSeekBarChangeListener(this);
		virtualizerLabel = (TextView) findViewById(R.id.virtualizer_label);
		virtualizerLabel.setTypeface(regularTypeface);
		virtualizerLabel.setTextColor(ThemeSettings.textColor);
		reverbLabel = (TextView) findViewById(R.id.preset_reverb_label);
		reverbLabel.setTypeface(regularTypeface);
		reverbLabel.setTextColor(ThemeSettings.textColor);
		reverbHeadsetLabel = (TextView)findViewById(R.id.preset_reverb_headset);
		reverbHeadsetLabel.setTypeface(regularTypeface);
		reverbHeadsetLabel.setTextColor(ThemeSettings.accentColor);
		presetSpinner = (Spinner) findViewById(R.id.myspinner);
		reverbSpinner = (Spinner) findViewById(R.id.preset_reverb_spinner);
		presetLabel=(TextView)findViewById(R.id.preset_label);
		presetLabel.setTypeface(regularTypeface);
		presetLabel.setTextColor(ThemeSettings.textColor);

		bandSliders[0] = (SeekBar) findViewById(R.id.slider_1);
		bandLabels[0] = (TextView) findViewById(R.id.slider_label_1);
		bandSliders[1] = (SeekBar) findViewById(R.id.slider_2);
		bandLabels[1] = (TextView) findViewById(R.id.slider_label_2);
		bandSliders[2] = (SeekBar) findViewById(R.id.slider_3);
		bandLabels[2] = (TextView) findViewById(R.id.slider_label_3);
		bandSliders[3] = (SeekBar) findViewById(R.id.slider_4);
		bandLabels[3] = (TextView) findViewById(R.id.slider_label_4);
		bandSliders[4] = (SeekBar) findViewById(R.id.slider_5);
		bandLabels[4] = (TextView) findViewById(R.id.slider_label_5);
		userPresets = new HashMap<String, ArrayList<Integer>>();
		MyApplication app = (MyApplication) getApplication();
		// A failing holder lookup is ignored; the null check below then builds a new manager on
		// the media player's audio session and registers it with the holder.
		try {
			effects=app.getEffectsHolder().getAudioEffects();
		} catch (Exception e1) {
		}
		try {
			if (effects == null) {
				effects = new AudioEffectsManager(PlayHelperFunctions.mediaPlayer.getAudioSessionId());
				if (app != null && app.getEffectsHolder() != null) {
					app.getEffectsHolder().setAudioEffects(effects);
				}
			}
			// The effects may have been released by an earlier disableEqualizer, so they are
			// recreated on the current session before use.
			if(!(effects.isInitialized()))effects.createEffects(PlayHelperFunctions.mediaPlayer.getAudioSessionId(), true);
			loadEqualizerState();
			// A reverb failure remembered in EqualizerState keeps reverb marked unsupported on
			// this manager, so hideUnsupportedEffects hides its views.
			if (EqualizerState.reverbDisabled) effects.setPresetReverbSupported(false);
			bandCount = effects.getEqualizerLimits().getBandCountCapped();
			setUpEqualizerLayout();
			loadSettings();
			hideUnsupportedEffects();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Sorry, There seems to be a problem in initializing the Equalizer. Please use System Equalizer instead.",
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * Builds the preset list in the order the rest of the class relies on (built-ins, saved names,
	 * Manual last), attaches both spinners, and labels each used band with its frequency range.
	 * Failures in the spinner part are swallowed, so the band labels are still set.
	 */
	public void setUpEqualizerLayout() {
		try {
			System.out.println("setUpEqLayoutNew");
			presetNames = new ArrayList<String>();
			builtInPresetNames = new ArrayList<String>();
			for (short i = 0; i < presetCount; i++) {
				presetNames.add(effects.getEqualizer().getPresetName(i));
				builtInPresetNames.add(effects.getEqualizer().getPresetName(i));
			}
			addSavedPresetNames();
			presetNames.add("Manual");
			presetSpinner = (Spinner) findViewById(R.id.myspinner);
			presetSpinner.setOnItemSelectedListener(this);
			presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetNames);
			presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			presetSpinner.setAdapter(presetAdapter);

			savePresetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSavePresetDialog();
				}
			});

			// The spinner position goes straight to applyReverbPreset, which accepts 0 to 6, one
			// value for each entry here.
			String[] reverbPresets = new String[] { "None", "Small Room", "Medium Room", "Large Room", "Medium Hall",
					"Large Hall", "Plate" };
			reverbSpinner = (Spinner) findViewById(R.id.preset_reverb_spinner);
			reverbSpinner.setOnItemSelectedListener(this);
			ArrayAdapter<String> reverbAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reverbPresets);
			reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			reverbSpinner.setAdapter(reverbAdapter);
		} catch (Exception e) {
		}
		System.out.println("setUpEqLayoutNew1");
		try {
			for (int i = 0; i < bandCount && i < 5; i++) {
				bandSliders[i].setOnSeekBarChangeListener(this);
			}
		} catch (Exception e) {
		}
		System.out.println("setUpEqLayoutNew2");
		for (int i = 0; i < bandCount && i < 5; i++) {
			if(!(effects.isInitialized()))effects.createEffects(PlayHelperFunctions.mediaPlayer.getAudioSessionId(), true);
			// getBandFreqRange gives the band's lower and upper edge in milliHertz; a range of
			// {30000, 120000} shows as 30Hz-120Hz.
			bandLabels[i].setText(formatBandRange(effects.getEqualizer().getBandFreqRange((short) i)));
			bandLabels[i].setTypeface(regularTypeface);
			bandLabels[i].setTextColor(ThemeSettings.accentColor);
		}

	}

	/**
	 * Plays the reverse of the slide animation set in onCreate; the up button reaches this through
	 * onOptionsItemSelected.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			try {
				if (!effects.isEnabled()) return;
			} catch (Exception e) {
			}
		}
		if(effects != null && !(effects.isInitialized()))effects.createEffects(PlayHelperFunctions.mediaPlayer.getAudioSessionId(), true);
		if (seekBar == bassBoostSeekBar && progress >= 0) {
			try {
				// Moving the strength slider turns bass boost on only while the whole manager is
				// enabled; the slider progress is used directly as the strength.
				if ((!effects.getBassBoost().getEnabled()) && effects.isEnabled())
					effects.getBassBoost().setEnabled(true);
				if (effects.getBassBoost().getStrengthSupported())
					effects.getBassBoost().setStrength((short) progress);
			} catch (Exception e) {
			}
		} else if (seekBar == virtualizerSeekBar && progress >= 0) {
			try {
				if ((!effects.getVirtualizer().getEnabled()) && effects.isEnabled())
					effects.getVirtualizer().setEnabled(true);
				if (effects.getVirtualizer().getStrengthSupported())
					effects.getVirtualizer().setStrength((short) progress);
			} catch (Exception e) {
			}
		} else if (effects.getEqualizer() != null) {
			try {
				// map the 0..100 slider position onto the equalizer's level range
				int level = (maxLevel - minLevel) * progress / 100 + minLevel;
				// With minLevel -1500 and maxLevel 1500, progress 50 gives 3000*50/100-1500 = 0
				// and progress 75 gives 750; the loop finds the band by matching the slider object
				// itself.
				for (int i = 0; i < bandCount; i++) {
					if (bandSliders[i] == seekBar) {
						effects.getEqualizer().setBandLevel((short) i, (short) level);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only band sliders reach the body; bass boost and virtualizer drags leave the preset
		// selection alone.
		if ((seekBar != bassBoostSeekBar) && (seekBar != virtualizerSeekBar) && (presetSpinner != null)) {
			if ((presetNames != null))
				if (presetNames.size() > 0) {
					// The flag makes the selection event that follows only show the save button,
					// instead of reapplying the stored manual levels over the sliders just moved.
					// If Manual is already selected, no selection event follows and the flag stays
					// set until the next selection, which clears it.
					manualTouched = true;
					presetSpinner.setSelection(presetNames.indexOf("Manual"));
					// Stores slider positions (0..100), not equalizer levels, so that Manual can
					// later be restored through setBandSliders.
					EqualizerState.manualLevels = collectSliderLevels();
					Log.d("STT", "Within OnStartTrackingTouch");
				}
		}
	}

	/**
	 * Expects a two-element array holding the lower and upper frequency.
	 */
	public String formatBandRange(int[] range) {
		return formatFrequency(range[0]) + "-" + formatFrequency(range[1]);
	}

	// the equalizer reports frequencies in milliHertz
	public String formatFrequency(int milliHertz) {
		// Anything below 1 Hz gives an empty string; integer division truncates, so 3600000
		// milliHertz shows as 3kHz and 999999 as 999Hz.
		if (milliHertz < 1000) {
			return "";
		} else if (milliHertz < 1000000) {
			return milliHertz / 1000 + "Hz";
		} else {
			return milliHertz / 1000000 + "kHz";
		}
	}

	/**
	 * Inverse of the mapping in onProgressChanged, exact when minLevel equals -maxLevel: level 0
	 * gives progress 50, and with a range of -1500..1500 level 1500 gives 100*1500/3000+50 = 100.
	 * A band whose level cannot be read is shown at 0, the centre. Does nothing while the effects
	 * are uninitialized.
	 */
	public void updateBandSliders() {
		if(effects.isInitialized()){
			for (int i = 0; i < bandCount; i++) {
				
				int level;
				if (effects.getEqualizer() != null) {
					try {
						level = effects.getEqualizer().getBandLevel((short) i);
					} catch (Exception e) {
						e.printStackTrace();
						level=0;
					}
					Log.d("BandCheck", "Eq not null.level obtained from Eq.getBandLevel is " + level);
				} else level = 0;
				Log.d("BandCheck", "Band is  " + i + " and Level : " + level);
				int progress = (100 * level) / (maxLevel - minLevel) + 50;
				bandSliders[i].setProgress(progress);
				Log.d("BandCheck", "Slider level set is " + progress);
			}
		}
		
	}

	/**
	 * Takes stored slider positions, not levels. A null or empty list leaves the sliders as they
	 * are, and a list shorter than bandCount throws part way through, is caught, and leaves the
	 * rest of the sliders unchanged.
	 */
	public void setBandSliders(ArrayList<Integer> levels) {
		try {
			Log.d("EQUALIZER", "Within UpdateSliders..Overloaded method");
			if ((levels != null) && (levels.size() != 0)) {
				for (int i = 0; i < bandCount; i++) {
					bandSliders[i].setProgress(levels.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the level stored in EqualizerState rather than the effect's own strength; the
	 * setProgress passes through onProgressChanged, which applies it only while the effects are
	 * enabled.
	 */
	public void updateBassBoost() {
		Log.d("BassBoost", "Within Update BassBoost");
		if (effects.getBassBoost() != null) {
			bassBoostSeekBar.setProgress(EqualizerState.bassBoostLevel);
			} else {
			bassBoostSeekBar.setProgress(0);
			Log.d("BassBoost", "Progress set to 0");
		}
	}

	public void updateVirtualizer() {
		Log.d("Virtualizer", "Within Update Vitualizer");
		if (effects.getVirtualizer() != null) {
			virtualizerSeekBar.setProgress(EqualizerState.virtualizerLevel);
			} else {
			virtualizerSeekBar.setProgress(0);
			Log.d("Virtualizer", "Progress set to 0");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == flatButton)
			resetToFlat();
	}

	/**
	 * Band sliders are read back from the equalizer, while bass boost and virtualizer come from
	 * EqualizerState and only when supported.
	 */
	public void refreshControls() {
		updateBandSliders();
		refreshBassBoost();
		refreshVirtualizer();
	}

	/**
	 * Selects preset position 3 and reverb None, sets every used band to level 0, and then redraws
	 * the sliders from the equalizer. Bass boost and virtualizer are switched off, their strength
	 * is zeroed where supported, and their sliders are set from the effect's rounded strength.
	 */
	public void resetToFlat() {
		try {
			presetSpinner.setSelection(3);
			reverbSpinner.setSelection(0);
			if (effects.getEqualizer() != null) {
				for (int i = 0; i < bandCount; i++) {
					effects.getEqualizer().setBandLevel((short) i, (short) 0);
				}
			}
			refreshControls();

			if (effects.getBassBoost() != null) {
				effects.getBassBoost().setEnabled(false);
				if (effects.getBassBoost().getStrengthSupported()) {
					effects.getBassBoost().setStrength((short) 0);
				}
				bassBoostSeekBar.setProgress(effects.getBassBoost().getRoundedStrength());
			}
			if (effects.getVirtualizer() != null) {
				effects.getVirtualizer().setEnabled(false);
				if (effects.getVirtualizer().getStrengthSupported()) {
					effects.getVirtualizer().setStrength((short) 0);
				}
				virtualizerSeekBar.setProgress(effects.getVirtualizer().getRoundedStrength());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles both spinners. For presets, the selected name picks one of three paths: built-in
	 * names use the equalizer preset at that position, Manual restores
	 * EqualizerState.manualLevels, and any other name loads its saved slider positions from
	 * PreferenceStore. In each path the equalizer changes only while the manager is enabled, but
	 * the sliders are updated regardless.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (presetSpinner == parent) {
			// Restyles the spinner's visible item on each selection, because the adapter uses the
			// stock layout.
			try {
				((TextView) parent.getChildAt(0)).setTextColor(ThemeSettings.accentColor);
				((TextView) parent.getChildAt(0)).setTypeface(regularTypeface);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (manualTouched && presetNames.get(position).equalsIgnoreCase("manual")) {
					manualTouched = false;
					saveButtonOuter.setVisibility(View.VISIBLE);
					Log.d("OnItemSelected", "WIthin isManual Touch");
					return;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (Exception e) {
			}
			// Any other selection clears the flag, including a stale one left set when Manual was
			// already selected.
			manualTouched = false;

			String presetName = "";
			try {
				presetName = presetNames.get(position);
			} catch (Exception e) {
			}
			Log.d("EQUALIZER", "Selected Preset is " + presetName);
			if (builtInPresetNames.contains(presetName)) {
				Log.d("EQUALIZER", "Selected Preset is Within Initial Preset");
				try {
					if (effects.isEnabled()) {
						effects.getEqualizer().usePreset((short) position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveButtonOuter.setVisibility(View.GONE);
				updateBandSliders();
			} else if (presetName.equalsIgnoreCase("manual")) {
				setBandSliders(EqualizerState.manualLevels);
				// setBandSliders moves the sliders, and applyBandLevels hands the same list to the
				// equalizer directly.
				if (effects.isEnabled()) effects.getPresetManager().applyBandLevels(EqualizerState.manualLevels, effects.getEqualizer());
				saveButtonOuter.setVisibility(View.VISIBLE);
				Log.d("EQUALIZER", "WIthin Manual Selected Preset");
			} else {
				Log.d("EQUALIZER", "WIthin  CUSTOM Preset");
				saveButtonOuter.setVisibility(View.GONE);
				ArrayList<Integer> list = loadPresetLevels(presetName);
				setBandSliders(list);
				if (effects.isEnabled()) {
					effects.getPresetManager().applyBandLevels(list, effects.getEqualizer());
				}
			}
		} else if (reverbSpinner == parent) {
			try {
				((TextView) parent.getChildAt(0)).setTextColor(ThemeSettings.accentColor);
				((TextView) parent.getChildAt(0)).setTypeface(regularTypeface);
				applyReverbPreset(position);
			} catch (IllegalArgumentException e) {
				effects.setPresetReverbSupported(false);
				hideReverbViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void hideReverbViews() {
		try {
			if (reverbLabel != null) {
				if (reverbLabel.getVisibility() != View.GONE) reverbLabel.setVisibility(View.GONE);
			}
			if (reverbHeadsetLabel != null) {
				if (reverbHeadsetLabel.getVisibility() != View.GONE) reverbHeadsetLabel.setVisibility(View.GONE);
			}
			if (reverbSpinner != null) {
				if (reverbSpinner.getVisibility() != View.GONE) reverbSpinner.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {
		}
	}
	
	private void hideBassBoostViews() {
		try {
			if (bassBoostSeekBar != null) {
				if (bassBoostSeekBar.getVisibility() != View.GONE) bassBoostSeekBar.setVisibility(View.GONE);
			}
			if (bassBoostLabel != null) {
				if (bassBoostLabel.getVisibility() != View.GONE) bassBoostLabel.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {
		}
	}
	
	private void hideVirtualizerViews() {
		try {
			if (virtualizerSeekBar != null) {
				if (virtualizerSeekBar.getVisibility() != View.GONE) virtualizerSeekBar.setVisibility(View.GONE);
			}
			if (virtualizerLabel != null) {
				if (virtualizerLabel.getVisibility() != View.GONE) virtualizerLabel.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Called once after the settings load; reverb views can also be hidden later through
	 * applyReverbPreset or onItemSelected when the effect rejects a preset.
	 */
	private void hideUnsupportedEffects() {
		try {
			if (!effects.isBassBoostSupported()) hideBassBoostViews();
			if (!effects.isVirtualizerSupported()) hideVirtualizerViews();
			if (!effects.isPresetReverbSupported()) hideReverbViews();
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Copies the equalizer's limits into fields. On failure the defaults of 0..100 and zero
	 * presets remain, so the spinner lists only saved presets and Manual.
	 */
	private void loadEqualizerState() {
		try {
			EqualizerLimits limits = effects.getEqualizerLimits();
			bandCount = limits.getBandCountCapped();
			minLevel = limits.getMinLevel();
			maxLevel = limits.getMaxLevel();
			presetCount = limits.getPresetCount();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Cannot be dismissed by touching outside; OK hands the typed name to PresetNameClickListener,
	 * which reopens this dialog when the name is blank.
	 */
	private void showSavePresetDialog() {
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
		View mView = layoutInflaterAndroid.inflate(R.layout.dialog_box, null);
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
		alertDialogBuilderUserInput.setView(mView);

		TextView textView = (TextView) mView.findViewById(R.id.textView);
		textView.setTypeface(regularTypeface);
		textView.setText("Create a New Preset");
		final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.edittext);
		userInputDialogEditText.setTypeface(regularTypeface);
		userInputDialogEditText.setHint("Enter Preset Name here..");
		alertDialogBuilderUserInput.setCancelable(false).setPositiveButton("OK", new PresetNameClickListener(userInputDialogEditText))
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogBox, int id) {
						dialogBox.cancel();
					}
				});
		AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
		alertDialogAndroid.show();

	}

	/**
	 * Returns the slider positions that storeUserPreset saved under this name.
	 */
	public ArrayList<Integer> loadPresetLevels(String presetName) {
		PreferenceStore utils = new PreferenceStore(getBaseContext());
		return utils.getIntList(presetName);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Saved names must sit between the built-ins and Manual, so setUpEqualizerLayout calls this
	 * after adding the built-ins and before adding Manual; a failing read leaves only those two
	 * groups.
	 */
	public void addSavedPresetNames() {
		try {
			PreferenceStore utils = new PreferenceStore(getBaseContext());
			ArrayList<String> savedPresets = utils.getStringList("UserSavedPresets");
			presetNames.addAll(savedPresets);
		} catch (Exception e) {
		}
	}

	public boolean savePresetName(String presetName) {
		// The duplicate check is an exact match, so names differing only in case are accepted,
		// except Manual, which the selection matches in any case.
		Set<String> s = new HashSet<String>(presetNames);
		Boolean presetSaved = false;

		if (!s.contains(presetName) && !presetName.equalsIgnoreCase("manual")) {
			// insert before the trailing "Manual" entry
			int len = presetNames.size();
			presetNames.add(len - 1, presetName);
			if (presetAdapter != null) presetAdapter.notifyDataSetChanged();
			storeUserPreset(presetName);

			// len - 1 is now the new name's position, for example [A, B, Manual] becomes [A, B,
			// New, Manual] and position 2 is selected, which routes through onItemSelected's
			// saved-preset path.
			presetSpinner.setSelection(len - 1);
			presetSaved = true;
			saveButtonOuter.setVisibility(View.GONE);
		} else {
			Toast.makeText(getBaseContext(), "There is already a preset Named " + presetName + " .Please save with some other name",
					Toast.LENGTH_SHORT).show();
		}
		return presetSaved;
	}

	/**
	 * Appends the name to the saved-name list and stores the current slider positions under a key
	 * equal to the name itself.
	 */
	public void storeUserPreset(String presetName) {
		try {
			PreferenceStore utils = new PreferenceStore(getBaseContext());
			ArrayList<String> savedPresets = utils.getStringList("UserSavedPresets");
			savedPresets.add(presetName);
			utils.putStringList("UserSavedPresets", savedPresets);

			utils.putIntList(presetName, readSliderProgress());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Unlike collectSliderLevels, a slider that fails is skipped, so the list can be shorter than
	 * bandCount.
	 */
	public ArrayList<Integer> readSliderProgress() {
		ArrayList<Integer> progressList = new ArrayList<Integer>();
		for (int i = 0; i < bandCount; i++) {
			try {
				progressList.add(bandSliders[i].getProgress());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return progressList;
	}

	public void disableSlider(SeekBar s) {
		s.setEnabled(false);
		s.setFocusable(false);
		s.setClickable(false);
	}

	public void enableSlider(SeekBar s) {
		s.setEnabled(true);
		s.setFocusable(true);
		s.setClickable(true);
	}

	/**
	 * Writes the current screen state into EqualizerState and persists it. Hidden controls, which
	 * mark unsupported effects, are skipped so their earlier stored values survive. The enabled
	 * flag is read from the manager, so callers must set it before calling.
	 */
	public void saveSettings() {
		try {
			EqualizerState.enabled = effects.isEnabled();
			EqualizerState.presetPosition = presetSpinner.getSelectedItemPosition();
			if (reverbSpinner != null) {
				if (reverbSpinner.getVisibility() != View.GONE) EqualizerState.reverbPreset = reverbSpinner.getSelectedItemPosition();
			}
			if (bassBoostSeekBar != null) {
				if (bassBoostSeekBar.getVisibility() != View.GONE) EqualizerState.bassBoostLevel = bassBoostSeekBar.getProgress();
			}
			if (virtualizerSeekBar != null) {
				if (virtualizerSeekBar.getVisibility() != View.GONE) EqualizerState.virtualizerLevel = virtualizerSeekBar.getProgress();
			}
			Log.d("BassBoostLevel", "Value Loaded into savePreference is " + EqualizerState.bassBoostLevel + " " + EqualizerState.virtualizerLevel);
			MediaUtils.saveEqualizerSettings(getBaseContext());
		} catch (Exception ignored) {
		}
	}

	public ArrayList<Integer> collectSliderLevels() {
		ArrayList<Integer> levels = new ArrayList<Integer>();
		for (int i = 0; i < bandCount; i++) {
			levels.add(bandSliders[i].getProgress());
		}
		return levels;
	}

	/**
	 * Spinner.setSelection with the position already selected fires no onItemSelected, so in that
	 * case the stored preset or reverb is applied directly; otherwise the selection callback
	 * applies it.
	 */
	public void loadSettings() {
		MediaUtils.loadEqualizerSettings(getBaseContext());
		if(presetSpinner.getSelectedItemPosition()==EqualizerState.presetPosition){
			restorePresetSelection(EqualizerState.presetPosition);
		}else presetSpinner.setSelection(EqualizerState.presetPosition);
		
		if (effects.isPresetReverbSupported()) {
			if (reverbSpinner.getSelectedItemPosition() == EqualizerState.reverbPreset) {
				applyReverbPreset(EqualizerState.reverbPreset);
			} else reverbSpinner.setSelection(EqualizerState.reverbPreset);
		}
		Log.d("BandCheck", "Settings Loaded..");
		refreshBassBoost();
		refreshVirtualizer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	public void refreshBassBoost() {
		if (effects.isBassBoostSupported()) updateBassBoost();
	}
	
	public void refreshVirtualizer() {
		if (effects.isVirtualizerSupported()) updateVirtualizer();
	}

	///////////////////// turn on the equalizer ///////////////////////////
	public void enableEqualizer() {
		if(!(effects.isInitialized()))effects.createEffects(PlayHelperFunctions.mediaPlayer.getAudioSessionId(), true);
		effects.setEnabled(true);
		effects.enableEffects();
		enableControls();
		loadSettings();
	}

	///////////////////// turn off the equalizer ///////////////////////////
	public void disableEqualizer() {
		effects.setEnabled(false);
		saveSettings();
		disableControls();
		effects.disableEffects();
		effects.releaseAll();
	}

	/**
	 * Reverb, bass boost and virtualizer controls are unlocked only when supported, whereas
	 * disableControls locks all of them.
	 */
	public void enableControls() {
		if (flatButton != null) {
			flatButton.setFocusable(true);
			flatButton.setEnabled(true);
			flatButton.setClickable(true);
			flatButton.setBackgroundColor(Color.parseColor("#be4d56"));
		}
		if (savePresetButton != null) {
			savePresetButton.setFocusable(true);
			savePresetButton.setEnabled(true);
			savePresetButton.setClickable(true);
			savePresetButton.setBackgroundColor(Color.parseColor("#be4d56"));
		}
		if (presetSpinner != null) {
			presetSpinner.setEnabled(true);
			presetSpinner.setClickable(true);
			presetSpinner.setFocusable(true);
		}
		if (reverbSpinner != null) {
			if (effects.isPresetReverbSupported()==true) {
				reverbSpinner.setEnabled(true);
				reverbSpinner.setClickable(true);
				reverbSpinner.setFocusable(true);
			}
		}
		if (bassBoostSeekBar != null) {
			if (effects.isBassBoostSupported()==true) enableSlider(bassBoostSeekBar);
		}
		if (virtualizerSeekBar != null) {
			if (effects.isVirtualizerSupported()==true) enableSlider(virtualizerSeekBar);
		}
		for (int i = 0; i < bandCount && i < 5; i++) {
			if (bandSliders[i] != null) enableSlider(bandSliders[i]);
			
		}
	}

	public void disableControls() {
		if (flatButton != null) {
			flatButton.setFocusable(false);
			flatButton.setEnabled(false);
			flatButton.setClickable(false);
			flatButton.setBackgroundColor(Color.parseColor("#AAAAAA"));
		}
		if (savePresetButton != null) {
			savePresetButton.setFocusable(false);
			savePresetButton.setEnabled(false);
			savePresetButton.setClickable(false);
			savePresetButton.setBackgroundColor(Color.parseColor("#AAAAAA"));
		}
		if (presetSpinner != null) {
			presetSpinner.setEnabled(false);
			presetSpinner.setClickable(false);
			presetSpinner.setFocusable(false);
		}
		if (reverbSpinner != null) {
			reverbSpinner.setEnabled(false);
			reverbSpinner.setClickable(false);
			reverbSpinner.setFocusable(false);
		}
		if (bassBoostSeekBar != null) disableSlider(bassBoostSeekBar);
		if (virtualizerSeekBar != null) disableSlider(virtualizerSeekBar);
		
		for (int i = 0; i < bandCount && i < 5; i++) {
			if (bandSliders[i] != null) disableSlider(bandSliders[i]);
		}
	}

	/**
	 * A name that is empty after trimming is refused and the dialog is shown again; otherwise the
	 * untrimmed text goes to savePresetName, which does its own duplicate check.
	 */
	class PresetNameClickListener implements DialogInterface.OnClickListener {

		private final EditText editText;

		PresetNameClickListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialogBox, int id) {
			String presetName = editText.getText().toString();
			if (presetName.trim().length() > 0) {
				savePresetName(presetName);
			} else {
				Toast.makeText(EqualizerSettings.this, "You cannot leave the Preset Name Empty!", Toast.LENGTH_SHORT).show();
				showSavePresetDialog();
			}

		}
	}

	/**
	 * Reads the position from EqualizerState. Positions past the built-in block belong to saved
	 * names or Manual and are applied as band-level lists; lower positions use the equalizer's own
	 * preset. Any failure, such as a position outside the list, leaves the equalizer unchanged.
	 */
	private void restorePresetSelection(int p) {
		try {
			if(EqualizerState.presetPosition>=builtInPresetNames.size()){
				ArrayList<Integer> list=new ArrayList<Integer>();
				if(presetNames.get(EqualizerState.presetPosition).equalsIgnoreCase("manual")){
					list.addAll(EqualizerState.manualLevels);
				}else{
					list.addAll(loadPresetLevels(presetNames.get(EqualizerState.presetPosition)));
				}
				effects.getPresetManager().applyBandLevels(list,effects.getEqualizer());
			}
			else{
				effects.getEqualizer().usePreset((short) EqualizerState.presetPosition);
			}
		} catch (Exception ignored) {
		}
	}
	/**
	 * Positions outside 0..6 are ignored; a value that the effect rejects with
	 * IllegalArgumentException marks reverb unsupported and hides its views.
	 */
	private void applyReverbPreset(int preset) {
		try {
			if (effects.getPresetReverb() != null) {
				if (preset >= 0 && preset <= 6) {
					effects.getPresetReverb().setPreset((short) preset);
				}
			}
		} catch (IllegalArgumentException e) {
			effects.setPresetReverbSupported(false);
			hideReverbViews();
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Saves the state and then releases the effects only when they are disabled; enabled effects
	 * are left in place on the shared manager.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveSettings();
		if (effects != null && effects.isEnabled() == false) {
			effects.releaseAll();
		}
	}
}
