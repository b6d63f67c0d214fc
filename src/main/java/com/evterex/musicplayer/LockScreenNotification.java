/*
 * Posts a single notification under a fixed id, rebuilding it from PlaybackState and PlayerState
 * on every onStartCommand. To refresh it, a caller starts the service again; to clear it, it calls
 * removeNotification. Each button, the tap and the dismissal are PendingIntent broadcasts that
 * carry only an action string.
 */
package com.evterex.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the player notification for the current song. Each start redraws it. Its buttons, its
 * dismissal and a tap broadcast the actions NotificationBroadcast handles.
 */
public class LockScreenNotification extends Service {

    /**
     * A fixed id, so each notify replaces the previous notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Title and text are read at build time, so a song change shows only after the service is
        // started again.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.music_note)
                .setContentTitle(PlaybackState.currentTitle)
                .setContentText(PlaybackState.currentAlbum)
                .setContentIntent(broadcast("com.tutorialsface.audioplayer.openApp"))
                .setDeleteIntent(broadcast("com.tutorialsface.audioplayer.delete"))
                .addAction(0, "Previous", broadcast("com.tutorialsface.audioplayer.previous"))
                .addAction(PlayerState.isPlaying ? R.drawable.pause : R.drawable.play,
                        PlayerState.isPlaying ? "Pause" : "Play", broadcast("com.tutorialsface.audioplayer.play"))
                .addAction(0, "Next", broadcast("com.tutorialsface.audioplayer.next"));
        // Adds the album art as the large icon only when fullAlbumArt is set.
        if (PlayerState.fullAlbumArt) {
            builder.setLargeIcon(PlaybackState.albumArtBitmap);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public static void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private PendingIntent broadcast(String action) {
        // Request code and flags are both 0. The intents differ only in action, and since action
        // takes part in intent matching, each button gets its own PendingIntent.
        return PendingIntent.getBroadcast(this, 0, new Intent(action), 0);
    }
}
