/*
 * Keeps the home-screen widget in step with playback. onUpdate hands the widget ids and manager to
 * a WidgetUpdateTask. onReceive first reloads saved playback state from preferences when both
 * title and path are null in memory. Then, for a recognized custom action or media-button key, it
 * rebuilds the widget views from the static PlaybackState and PlayerState fields and saves
 * preferences again. buildRemoteViews only reads that shared static state, which is why the reload
 * step has to come before the update.
 */
package com.evterex.musicplayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {
	@Override

	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		super.onUpdate(context, manager, appWidgetIds);
		Log.d("WIDGET UPDATE", "Updating Widget---------------------------------------------->>>>>>>>>>");
		// The task gets the id count, the ids and the manager through its constructor. It is run
		// with an empty argument array.
		new WidgetUpdateTask(context,appWidgetIds.length,appWidgetIds,manager).execute(new String[0]);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		/**
		 * Reload the player state from shared preferences when it is not in memory.
		 */
		if (PlaybackState.currentTitle == null && PlaybackState.currentPath == null) {
			MediaUtils.loadPreferences(context);
			// The helper's static context is set in the same cold-start branch, next to the
			// preference reload.
			AlbumArtHelper.appContext = context;
			Log.d("PREFERENCES", "preferences loaded from shared preferences");
		}

		/**
		 * Widget Updation happens always only if it is a valid Intent Action or Intent event.
		 */
		if (this.isValidIntent(intent)) {
			updateWidget(context);
			// Saving runs after every valid update. A failure here is only logged and does not
			// undo the widget update already pushed.
			try {
				MediaUtils.savePreferences(context);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("MyWidgetProvider", "Error while trying to save the Preference..");
			}
		}
		Log.d("Within ONRECEIVE", "Within OnReceive method of MyWidgetProvider");
	}
	
	private boolean isValidIntent(Intent intent) {
		// An intent that matches neither check, for example a plain APPWIDGET_UPDATE broadcast,
		// leaves the widget views untouched in this method.
		return isValidIntentAction(intent) || isValidKeycodeEvent(intent);
	}

	private boolean isValidIntentAction(Intent intent) {
		boolean isValid = false;
		try {
			if (null != intent && intent.getAction() != null) {
				String action = intent.getAction();
				// The comparison ignores case, so an action spelled "UPDATEWIDGETLAYOUT" is
				// accepted as well.
				if (action.equalsIgnoreCase("com.tutorialsface.audioplayer.previous")
				    || action.equalsIgnoreCase("com.tutorialsface.audioplayer.next")
				    || action.equalsIgnoreCase("com.tutorialsface.audioplayer.play")
				    || action.equalsIgnoreCase("updateWidgetLayout")) {
					isValid = true;
					Log.d("isValidIntentAction", "Action Caught inside isUpdateViews is " + action);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("isValidIntentAction", "Exception thrown.");

		}
		Log.d("MyWidgetProvider", "Intent a Valid IntentAction ?------>" + isValid);
		return isValid;
	}

	private boolean isValidKeycodeEvent(Intent intent) {

		boolean isValid = false;
		if (null != intent) {
			try {
				if (null != intent.getAction()) {
					if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
						// A media-button intent without extras or without a key event throws here.
						// The catch below logs it, and the result stays false.
						KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
						}

						// The cases fall through, so any of these seven key codes marks the intent
						// valid. Because the key action is not checked, this holds whether the key
						// went down or up.
						switch (event.getKeyCode()) {

						case KeyEvent.KEYCODE_HEADSETHOOK:

						case KeyEvent.KEYCODE_MEDIA_NEXT:

						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

						case KeyEvent.KEYCODE_MEDIA_PLAY:

						case KeyEvent.KEYCODE_MEDIA_PAUSE:

						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

						case KeyEvent.KEYCODE_MEDIA_STOP:
							isValid = true;
							Log.d("TAG", "TAG: KEYCODE OBTAINED IS " + event.getKeyCode());
							break;

						default:
							isValid = false;
							break;

						}
					} else {
						isValid = false;
					}
				}
			} catch (Exception e) {
				Log.d("isValidKeycodeEvent", "Exception Inside isValidKeycodeEvent");
			}
		}
		Log.d("isValidKeycodeEvent", "Is the Intent a valid Keycode event? ------>" + isValid);
		return isValid;
	}


	/**
	 * Pushes one RemoteViews to every instance of this provider through its ComponentName, not to
	 * particular ids. Any exception is only logged.
	 */
	private void updateWidget(Context context) {

		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName myWidget = new ComponentName(context, MyWidgetProvider.class);
			RemoteViews remoteViews = buildRemoteViews(context);
			appWidgetManager.updateAppWidget(myWidget, remoteViews);
		} catch (Exception e) {
			Log.d("Update Widget", "Updating Widget Views failed..Exception throwin insdie UpdateWidgetViews method");
		}

	}
	
	/**
	 * Builds the big layout from current shared state: album art scaled to 400x400 when present, a
	 * pause icon while playing and a play icon otherwise, then the title and album text.
	 */
	private RemoteViews buildRemoteViews(Context context) {


		// init the remoteViews
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
		    R.layout.widget_big);



		// Albumart
		try {
			Log.d("ASYNC TASK", "Within Get Notification Views");

			// When no bitmap is held, the image view keeps whatever the layout defines.
			if (null != PlaybackState.albumArtBitmap) {
				remoteViews.setImageViewBitmap(R.id.custom_notify_album_art,
				    MediaUtils.getScaledBitmap(PlaybackState.albumArtBitmap, 400, 400));
			}
		} catch (Exception e) {
			// A failure while scaling drops only the art. The play state and text views below are
			// still set.
			e.printStackTrace();
			Log.e("BITMAP", "Exception thrown because of memory allocation");
		}

		// custom_notify_play_pause
		if (PlayerState.isPlaying) {
			remoteViews.setImageViewResource(R.id.custom_notify_play_pause, R.drawable.pause);
		} else {
			remoteViews.setImageViewResource(R.id.custom_notify_play_pause, R.drawable.play);
		}



		// custom_notify_song_name
		remoteViews.setTextViewText(R.id.custom_notify_song_name, PlaybackState.currentTitle);


		// custom_notify_album_name
		remoteViews.setTextViewText(R.id.custom_notify_album_name, PlaybackState.currentAlbum);



		// open app, play, previous and next intents
		new WidgetUpdateTask(context, 0, null, null).attachPendingIntents(remoteViews);

		return remoteViews;
	}
}
