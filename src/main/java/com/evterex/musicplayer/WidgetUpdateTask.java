/*
 * Rebuilds the app's home-screen widgets off the UI thread. updateWidgets walks the first count
 * widget ids, makes a fresh widget_big RemoteViews for each, wires its buttons through
 * attachPendingIntents, fills art, play state, title and album from PlaybackState and PlayerState
 * in updateNotificationViews, and pushes it with AppWidgetManager. The views and widgetId fields
 * keep whatever the latest pass built, and handleProgress re-sends them. The raw AsyncTask
 * callbacks only cast their arguments and forward to the handle methods.
 */
package com.evterex.musicplayer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetUpdateTask extends AsyncTask {

	private Context context;
	private int[] widgetIds;
	private RemoteViews views;
	private AppWidgetManager widgetManager;
	private int widgetId;
	private int count;
	
	/*
	 * 
	 * Constructor that takes in the current context, the number of widgets, system widget id's and a reference to the widget manager.
	 */
	public WidgetUpdateTask(Context context,int count, int[] widgetIds, AppWidgetManager widgetManager) {
		this.context = context;
		this.widgetIds = widgetIds;
		this.widgetManager = widgetManager;
		// count must not exceed widgetIds.length, or updateWidgets runs past the array.
		this.count = count;
	}
	
	@Override
	@SuppressLint("NewApi")
	protected Object doInBackground(Object[] params) {
		// The params array must really be a String[] for this cast; its strings are not used
		// further.
		return updateWidgets((String[]) params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Boolean isSuccess = (Boolean) result;        
        handlePostExecute(isSuccess);      
	}
	
	@Override
    public void onProgressUpdate(Object[] progress) {
		// Progress values must arrive as an Integer[]; only the first one is read.
		Integer widgetUpdated[] = (Integer[]) progress;
        handleProgress(widgetUpdated);
    }
	
	@SuppressLint("NewApi")
	protected Boolean updateWidgets(String... message) {
		
		for(int index = 0 ; index<count; index++){
			
			widgetId = widgetIds[index];
			
			views = new RemoteViews(context.getPackageName(),
	                R.layout.widget_big);

			
			// Register an onClickListener
			attachPendingIntents(views);
			
			
			// Load images
			updateNotificationViews();
			
		
			// A failure on one widget is dropped so the rest still update; the method returns true
			// whatever happens.
			try {
				Log.d("Before UPDATE", "Before the call to Update Widget");
				widgetManager.updateAppWidget(widgetId, views);
			} catch (Exception e) {
				
			}
		}
		return true;
	}
	
	/*
	 * 
	 * Updates the view of a widget from onProgressUpdate.
	 * 
	 */
	
	public void handleProgress(Integer... progress) {
		// We are on the UI thread here so update the UI as usual
        super.onProgressUpdate(progress);
        // Value 0 re-sends the views field to widgetId, which is the last widget handled; other
        // values do nothing.
        int updateDone = progress[0];
        switch (updateDone){
        	case 0:
             		try{
             	        widgetManager.updateAppWidget(widgetId, views);
             		}catch(Exception ex){
             			Log.e("DEBUG", ">>>exception");
             			ex.printStackTrace(); 
             		}
                break;
        }
		
		
    }
	
	
    protected void handlePostExecute(Boolean result) {
    	 super.onPostExecute(result);
    }

	/*
	 * 
	 * Fills the widget views with the album art, the play state and the track texts.
	 */
	private void updateNotificationViews() {
		
				try{
					Log.d("ASYNC TASK", "Within Get Notification Views");
					// With no album art the layout's own image stays. Errors while scaling to 400
					// by 400 are caught, so the button and texts below are still set.
					if(PlaybackState.albumArtBitmap!=null)
					{	
						views.setImageViewBitmap(R.id.custom_notify_album_art, MediaUtils.getScaledBitmap(PlaybackState.albumArtBitmap, 400, 400));
					}
				}catch(Exception ex){
					ex.printStackTrace();
					Log.e("BITMAP", "Exception thrown because of memory allocation");
				}
				
				// Shows pause while playing and play otherwise, so the icon offers the opposite of
				// the current state.
				if (PlayerState.isPlaying){
			    	views.setImageViewResource(R.id.custom_notify_play_pause, R.drawable.pause);
			    }else{
			    	views.setImageViewResource(R.id.custom_notify_play_pause, R.drawable.play);
			    }
				views.setTextViewText(R.id.custom_notify_song_name,
						PlaybackState.currentTitle);
				views.setTextViewText(R.id.custom_notify_album_name,
						PlaybackState.currentAlbum);
	}

	
	/*
	 * 
	 * Attach an pending intents for a given widget's views. MyWidgetProvider's redraw uses it too.
	 */
	public void attachPendingIntents(RemoteViews views) {
		// open app intent
		Intent notifIntent = new Intent(context, MainActivity.class);
		// Brings an existing MainActivity to the top, clearing activities above it, instead of
		// starting another copy.
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
		views.setOnClickPendingIntent(R.id.notification_outer, contentIntent);

        Intent play = new Intent();
		play.setAction("com.tutorialsface.audioplayer.play");
		// All three broadcasts share request code 0 yet stay distinct PendingIntents because their
		// actions differ; a receiver can tell the buttons apart only by action.
		PendingIntent piPlay = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, play, 0);
		
		Intent next = new Intent();
		next.setAction("com.tutorialsface.audioplayer.next");
		PendingIntent piNext = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, next, 0);

		Intent previous = new Intent();
		previous.setAction("com.tutorialsface.audioplayer.previous");        
		PendingIntent piPrev = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, previous, 0);
		
		
		views.setOnClickPendingIntent(R.id.custom_notify_play_pause, piPlay);
		views.setOnClickPendingIntent(R.id.custom_notify_previous, piPrev);
		views.setOnClickPendingIntent(R.id.custom_notify_next, piNext);
		
		
	}
	
	}
