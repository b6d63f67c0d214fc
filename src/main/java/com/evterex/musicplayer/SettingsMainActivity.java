/*
 * Runs the player's settings screen. onCreate finds the views, colours them from ThemeSettings,
 * fills each control from the current PlayerState values and then attaches listeners. Each
 * listener writes its choice straight into a static field of PlayerState or ThemeSettings, and
 * onPause hands those fields to MediaUtils.savePreferences. A theme change calls recreate, so
 * onCreate runs again and rebuilds the screen with the new colours. Row taps flip their check box,
 * and the box's change listener does the write, so both ways of changing an option share one path.
 */
package com.evterex.musicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings screen; each option reads and writes static fields of PlayerState and ThemeSettings
 * directly.
 */
public class SettingsMainActivity extends android.support.v7.app.AppCompatActivity 
{
	
	/**
	 * Converts between seconds and milliseconds in both directions: typed seconds are multiplied
	 * by it before being stored, and the stored value is divided by it for display. For example, 5
	 * becomes 5000 and is shown as "5 seconds".
	 */
	static long secondMillis = 1000;

	
	android.support.v7.widget.Toolbar toolbar;
	/**
	 * Tappable rows. Some open a choice dialog; others only flip the check box inside them.
	 */
	LinearLayout 	themeSelect,
					albumViewSelect, 
					glossBgSelect, 
					lockScreenSelect, 
					screenOnSelect, 
					equalizerOptionSelect,
					
					shortClipsSelect,
					
					floatingLyricsSelect;
	
	/**
	 * Labels showing the current value of each option, or the option's caption.
	 */
	TextView 		currentTheme, 
					glossBg, 
					equalizerOption, 
					albumView, 
					
					shortClipsLabel, 
					shortClipsSeconds,
					
					floatingLyricsLabel,
					
					fullAlbumArtLabel, 
					screenOnLabel,
					headsetOptionLabel;
					
	
	/**
	 * Each box mirrors one boolean in PlayerState.
	 */
	CheckBox fullAlbumArtCheckBox, screenOnCheckBox, floatingLyricsOptionCheckBox;
	
	/**
	 * With the gloss theme the inner window is a translucent layer over a background image; with
	 * other themes only the outer window is coloured.
	 */
	LinearLayout innerWindow;
	RelativeLayout outerWindow;
	
	
	/**
	 * Order matters here: every view must be found before it is coloured or filled, and the
	 * listeners are attached only after the initial values are loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_main);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		
		//set custom font
	    Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
	    Typeface semiboldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.otf");
						
	    //toolbar settings
        toolbar = (android.support.v7.widget.Toolbar)findViewById(R.id.toolbar);//the toolbar widget is defined in the xml file , just add the widget in xml , then it can be found here by id
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTypeface(semiboldFont);
        setSupportActionBar(toolbar);
        // Clears the action bar's own title so only the custom toolbar_title TextView shows a
        // title.
        setTitle("");
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    					
        
		
		//initiate objects
		themeSelect = (LinearLayout)findViewById(R.id.theme_select);
		glossBgSelect = (LinearLayout)findViewById(R.id.gloss_bg_select);
		equalizerOptionSelect = (LinearLayout)findViewById(R.id.equalizer_option_select);
		
		//shortClips
		shortClipsSelect = (LinearLayout)findViewById(R.id.short_clips_select);
		
		//floatingLyrics
		floatingLyricsSelect = (LinearLayout)findViewById(R.id.floating_lyrics_select);
		floatingLyricsOptionCheckBox = (CheckBox)findViewById(R.id.floating_lyrics_option_check_box);
		
		albumViewSelect = (LinearLayout)findViewById(R.id.album_view_select);
		outerWindow = (RelativeLayout)findViewById(R.id.outer_window);
		innerWindow = (LinearLayout)findViewById(R.id.inner_window);
		lockScreenSelect = (LinearLayout)findViewById(R.id.lock_screen_select);
		screenOnSelect = (LinearLayout)findViewById(R.id.screen_on_select);
		fullAlbumArtCheckBox = (CheckBox)findViewById(R.id.full_album_art_check_box);
		screenOnCheckBox = (CheckBox)findViewById(R.id.screen_on_check_box);
		
		
		currentTheme = (TextView)findViewById(R.id.current_theme);
		glossBg = (TextView)findViewById(R.id.gloss_bg);
		equalizerOption = (TextView)findViewById(R.id.equalizer_option);
		albumView = (TextView)findViewById(R.id.album_view);
		fullAlbumArtLabel = (TextView)findViewById(R.id.full_album_art_label);
		screenOnLabel = (TextView)findViewById(R.id.screen_on_label);
		floatingLyricsLabel = (TextView)findViewById(R.id.floating_lyrics_label);
		headsetOptionLabel = (TextView)findViewById(R.id.headset_option_label);
		
		//shortClips
		shortClipsLabel = (TextView)findViewById(R.id.short_clips_label);
		shortClipsSeconds = (TextView)findViewById(R.id.short_clips_seconds);
		
		
		
		//set appropriate color
		//keys
		currentTheme.setTextColor(ThemeSettings.textColor);
		glossBg.setTextColor(ThemeSettings.accentColor);
		equalizerOption.setTextColor(ThemeSettings.textColor);
		albumView.setTextColor(ThemeSettings.textColor);
		fullAlbumArtLabel.setTextColor(ThemeSettings.textColor);
		screenOnLabel.setTextColor(ThemeSettings.textColor);
		floatingLyricsLabel.setTextColor(ThemeSettings.textColor);
		headsetOptionLabel.setTextColor(ThemeSettings.textColor);
		
		//shortClips
		shortClipsLabel.setTextColor(ThemeSettings.textColor);
		shortClipsSeconds.setTextColor(ThemeSettings.accentColor);
		
		//set appropriate font
		//keys
		currentTheme.setTypeface(regularFont);
		equalizerOption.setTypeface(regularFont);
		albumView.setTypeface(regularFont); 
		fullAlbumArtLabel.setTypeface(regularFont);
		screenOnLabel.setTypeface(regularFont);
		floatingLyricsLabel.setTypeface(regularFont);
		headsetOptionLabel.setTypeface(regularFont);
		//shortClips
		
		shortClipsLabel.setTypeface(regularFont);
		
		shortClipsSeconds.setTypeface(regularFont);
		
				
		//set right background
		if(ThemeSettings.themeIndex == 2)
		{
			ImageView background = (ImageView)findViewById(R.id.outer_bg);
			background.setImageBitmap(MediaUtils.decodeBitmap(R.drawable.main_bg_1 , MediaUtils.screenWidth, MediaUtils.screenHeight , getBaseContext()));
			// Semi-transparent black over the full-screen image keeps the text readable. The gloss
			// background option is offered only while theme index 2 is active.
			innerWindow.setBackgroundColor(Color.parseColor("#77000000"));
			//show the menu option
			glossBgSelect.setVisibility(View.VISIBLE);			
		}
		else
		{
			//outer window color
			outerWindow.setBackgroundColor(ThemeSettings.backgroundColor);
			//hide the "gloss bg" option
			glossBgSelect.setVisibility(View.GONE);
		}
		

		
		
		//Album view type
		if(PlayerState.albumViewType == 1)
		{
			// Only value 1 means list; any other value is shown as grid, which matches the
			// listener's default branch.
			albumView.setText("Album view type - LIST VIEW");
		}
		else
		{
			albumView.setText("Album view type - GRID VIEW");
		}
		
		
		//Album view option select
		final CharSequence[] albumViewOptions = {"Grid View" ,"List View"};
		// Position in this array is the value written: index 0 gives albumViewType 0 (grid) and
		// index 1 gives 1 (list).
		albumViewSelect.setOnClickListener(new AlbumViewSelectListener(albumViewOptions));

		
		//Equalizer option
		if(PlayerState.equalizerMode == 0)
		{
			// Mode 0 shows the μ equalizer; any other value shows the system equalizer.
			equalizerOption.setText("Use \u03BC Equalizer");
		}
		else
		{
			equalizerOption.setText("Use System Equalizer");
		}
		
		
		//Equalizer option select
		final CharSequence[] equalizerOptions = {"\u03BC Equalizer" ,"System Equalizer"};
		equalizerOptionSelect.setOnClickListener(new EqualizerSelectListener(equalizerOptions));

		//System equalizer
		//Check if activity doesn't exist then hide the option
		Intent launchEqualizer = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
	    PackageManager packageManager = getPackageManager();
	    
	    // A null result means no installed activity handles the audio effect control panel intent,
	    // so the equalizer choice row is hidden.
	    if(packageManager.resolveActivity(launchEqualizer , 0) == null)
	    {
	    	equalizerOptionSelect.setVisibility(View.GONE);
	    }

		
		
		//Full album art
		fullAlbumArtCheckBox.setChecked(PlayerState.fullAlbumArt);
		
		//Screen on
		screenOnCheckBox.setChecked(PlayerState.screenOn);
		
		//Floating lyrics
		floatingLyricsOptionCheckBox.setChecked(PlayerState.floatingLyrics);
		
		//theme option
		final CharSequence[] themeValues = {"Dark Theme" , "Light Theme" , "Gloss Theme" , "Yellow Theme"};
		// The order of these names must match the indices that ThemeSettings.setTheme takes. A
		// themeIndex outside 0 to 3 would throw ArrayIndexOutOfBoundsException here.
		currentTheme.setText(themeValues[ThemeSettings.themeIndex]);

		themeSelect.setOnClickListener(new ThemeSelectListener(themeValues));

							
		
		//Full album art check box
		fullAlbumArtCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			// These listeners are registered after the setChecked calls above, so loading the
			// stored values does not write them back. From here on, every change, whether from the
			// box or its row, updates PlayerState immediately.
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				PlayerState.fullAlbumArt = isChecked;
			}
		});
		
		//Screen on check box
		screenOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				PlayerState.screenOn = isChecked;
			}
		});
		
		//Floating lyrics check box
		floatingLyricsOptionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				PlayerState.floatingLyrics = isChecked;
			}
		});
		
		
		//Lock screen select
		lockScreenSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				//first check the check box state
				if(fullAlbumArtCheckBox.isChecked() == true)
				{
					// setChecked fires the change listener above, which stores
					// PlayerState.fullAlbumArt. The lock screen row therefore drives the full
					// album art option.
					fullAlbumArtCheckBox.setChecked(false);
				}
				else
					fullAlbumArtCheckBox.setChecked(true);
			}
			
		});
		
		//Screen on select
		screenOnSelect.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				//first check the check box state
				if(screenOnCheckBox.isChecked() == true)
				{
					// Flipping the box here goes through its change listener, which writes
					// PlayerState.screenOn.
					screenOnCheckBox.setChecked(false);
				}
				else
					screenOnCheckBox.setChecked(true);
			}
		});
		
		//Floating lyrics select
		floatingLyricsSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//first check the check box state
				if(floatingLyricsOptionCheckBox.isChecked() == true)
				{
					// Same pattern: the change listener stores PlayerState.floatingLyrics.
					floatingLyricsOptionCheckBox.setChecked(false);
				}
				else
					floatingLyricsOptionCheckBox.setChecked(true);
			}			
		});
		
		

		
		//setting the at time of play second option
		if(PlayerState.shortClipsMillis == 0)
		{
			// Zero gets the singular wording. Any other value is converted back from milliseconds,
			// so a stored 30000 shows "30 seconds".
			shortClipsSeconds.setText("0 second");
		}
		else
		{
			shortClipsSeconds.setText(PlayerState.shortClipsMillis / secondMillis + " seconds");
		}
		
		
		//listener
		shortClipsSelect.setOnClickListener(new ShortClipsClickListener(semiboldFont,regularFont));
		
  
	}
	
	
	
	/**
	 * super.onBackPressed already finishes the activity. The override plays the slide animation
	 * opposite to the one set in onCreate, so the screen leaves the way it came in.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
	
	
	
	//flush the cache on onPause()
	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs every time the screen leaves the foreground, including during recreate after a
		// theme change. The static fields are therefore handed over for saving before the screen
		// is rebuilt.
		MediaUtils.savePreferences(getApplicationContext());
	}
	
	
	
	//option menu items click event
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		// Only the up arrow is handled; true is returned for every item, including unhandled ones.
		switch (item.getItemId()) 
		{

		
		case android.R.id.home:
			onBackPressed();
			break;

		}// end switch
		return true;
	}
	
	
	
	
	/**
	 * Shows the theme names in a list dialog. Picking the theme already in use does nothing.
	 * Picking another one calls ThemeSettings.setTheme and then recreate, and the rerun of
	 * onCreate applies the new colours, background and gloss option visibility.
	 */
	class ThemeSelectListener implements View.OnClickListener
	{
		final CharSequence[] items;
		
		ThemeSelectListener(CharSequence[] items)
		{
			this.items= items;
		}

		@Override
		public void onClick(View v) 
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsMainActivity.this);
			builder.setTitle("Select a Theme...");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{
					switch (item) 
					{
					case 0:
						if(ThemeSettings.themeIndex != 0)
						{
							ThemeSettings.setTheme(0);
							recreate();
						}
						break;
					case 1:
						if(ThemeSettings.themeIndex != 1)
						{
							ThemeSettings.setTheme(1);
							recreate();
						}
						break;
					case 2:
						if(ThemeSettings.themeIndex != 2)
						{
							ThemeSettings.setTheme(2);
							recreate();
						}
						break;
					case 3:
						if(ThemeSettings.themeIndex != 3)
						{
							ThemeSettings.setTheme(3);
							recreate();
						}
						break;
					// Falls back to theme 0 for any position outside the four listed. Unlike the
					// other cases, it recreates even if theme 0 is already active.
					default:
						ThemeSettings.setTheme(0);
						recreate();
					}
				}
			});

			builder.show();
		}
		
	}
	
	
	
	
	/**
	 * Writes PlayerState.equalizerMode, updates the label to match and shows a toast. The default
	 * branch resets to mode 0 without a toast.
	 */
	class EqualizerSelectListener implements View.OnClickListener
	{
		final CharSequence[] items;
		
		EqualizerSelectListener(CharSequence[] items)
		{
			this.items= items;
		}

		@Override
		public void onClick(View v) 
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsMainActivity.this);
			builder.setTitle("Equalizer...");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{
					switch (item) 
					{
					case 0:
						  
						PlayerState.equalizerMode = 0;
						equalizerOption.setText("Use \u03BC Equalizer");
						//notify the user						
						Toast.makeText(SettingsMainActivity.this , "Here after, \u03BC Equalizer will be used." , Toast.LENGTH_SHORT).show();
						break;
					case 1:
						
						PlayerState.equalizerMode = 1;
						equalizerOption.setText("Use System Equalizer");
						//notify the user
						Toast.makeText(SettingsMainActivity.this , "Here after, System Equalizer will be used." , Toast.LENGTH_SHORT).show();

						break;
					default:
						PlayerState.equalizerMode = 0;
						equalizerOption.setText("Use \u03BC Equalizer");
						
					}
				}
			});

			builder.show();
		}
		
	}
	
	
	
	//Album view option items click listener
	class AlbumViewSelectListener implements View.OnClickListener
	{
		/**
		 * Dialog labels. The chosen position sets albumViewType, the albumView label and a toast;
		 * the default branch sets grid without a toast.
		 */
		final CharSequence[] items;
		
		AlbumViewSelectListener(CharSequence[] items)
		{
			this.items= items;
		}

		@Override
		public void onClick(View v) 
		{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsMainActivity.this);
			builder.setTitle("Select an Album view...");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{
					switch (item) 
					{

					case 0:
						PlayerState.albumViewType = 0;
						albumView.setText("Album view type - GRID VIEW");
						//notify the user
						Toast.makeText(SettingsMainActivity.this , "Album section will be shown in Grid View" , Toast.LENGTH_SHORT).show();
						break;
					case 1:
						PlayerState.albumViewType = 1;
						albumView.setText("Album view type - LIST VIEW");
						//notify the user
						Toast.makeText(SettingsMainActivity.this , "Album section will be shown in List View" , Toast.LENGTH_SHORT).show();
						break;
					default:
						PlayerState.albumViewType = 0;
						albumView.setText("Album view type - GRID VIEW");
					}					
				}
			});

			builder.show();
		}
		
	}
	
	
	
	//shortClips
	//ShortClips click listener
	class ShortClipsClickListener implements View.OnClickListener
	{		
		/**
		 * Title and body fonts for the inflated dialog layout, passed in from onCreate so the font
		 * files are not loaded again on each click.
		 */
		final Typeface titleFont;
		final Typeface textFont; 
		
		ShortClipsClickListener(Typeface titleFont , Typeface textFont)
		{
			this.titleFont = titleFont;
			this.textFont = textFont;
		}
		
		@Override
		public void onClick(View arg0) 
		{
			//get the dialog box layout
			View smallClipsDialogBoxlayout = LayoutInflater.from(SettingsMainActivity.this).inflate(R.layout.small_clips_dialog_box, null);
			// Uses the framework dialog builder with a custom inflated layout. A new layout is
			// inflated on every click, so the input always starts from the layout's own default
			// text.
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMainActivity.this);
			builder.setView(smallClipsDialogBoxlayout);
			
			
			//text initializations and setting fonts to that
			TextView titleText = (TextView)smallClipsDialogBoxlayout.findViewById(R.id.short_clips_title_text);
			titleText.setTypeface(titleFont);
			EditText secondsInput = (EditText)smallClipsDialogBoxlayout.findViewById(R.id.short_clips_seconds_text);
			secondsInput.setTypeface(textFont);
			
			
			// Non-cancelable: back and outside taps do not dismiss it, so it closes only through
			// OK or Cancel.
			builder
				.setCancelable(false)
				
				.setPositiveButton("OK" , new ShortClipsOkListener(secondsInput))
				
				.setNegativeButton("Cancel" ,new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
			 
			 
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			 
		}
		//shortClips click listener ends
		
		
		//Inner class for the 'OK' button of the dialog box
		class ShortClipsOkListener implements DialogInterface.OnClickListener
		{
			/**
			 * Keeps the EditText reference so the text is read at the moment OK is pressed, not
			 * when the dialog is built.
			 */
			final EditText secondsInput;
			ShortClipsOkListener(EditText secondsInput)
			{
				this.secondsInput = secondsInput;
			}
			
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
					// The regex accepts only plain digits, so a sign, a decimal point, spaces or
					// an empty field all go to the error branch.
					String s = secondsInput.getText().toString();
					
					//check for empty, negative or non-numeric input; at most 15 digits, so the
					//milliseconds fit in a long
					if(!s.matches("[0-9]{1,15}"))
					{
						// The dialog still closes after OK; clearing the field and showing a toast
						// is the only feedback.
						secondsInput.setText("");
						Toast.makeText(SettingsMainActivity.this , "Please enter a valid second!" , Toast.LENGTH_SHORT).show();
					}
					else
					{
						
						//store the short clips second to the class variable 
						PlayerState.shortClipsMillis = (Long.parseLong(s)) * (secondMillis);
						
						// The largest accepted value, fifteen nines, times 1000 is about 1.0e18,
						// below the long limit of about 9.2e18. For example, "007" parses to 7, is
						// stored as 7000 and is shown as "7 seconds"; "0" stores 0 and shows "0
						// second".
						if (PlayerState.shortClipsMillis != 0)
						{
							shortClipsSeconds.setText(PlayerState.shortClipsMillis/ secondMillis + " seconds");
						}
						else
							shortClipsSeconds.setText("0 second");						
						
						// The value is stored right away, but per this message the player only
						// applies it after a restart.
						Toast.makeText(SettingsMainActivity.this , "Please restart \u03BC Music Player for this setting to take effect." , Toast.LENGTH_SHORT).show();
					}
					
					
			}//end onclick
			
		}//inner class ends
		
	}//outer class ends
	//end shortClip
	
}//This curvy bracket , is for SettingsMainActivity
