/*
 * Turns media-button key events and the app's own notification actions into playback commands on
 * shared static state. Media-button intents are acted on only at key-down. The headset hook key is
 * decoded into single, double and triple clicks using PlayerState.lastClickTime, doubleClick and
 * tripleClick together with two delayed messages, which give play/pause, next and previous. All
 * other actions first reload saved state when title and path are both null, then dispatch by exact
 * action string, and end with notifyStateChanged.
 */
package com.evterex.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

public class NotificationBroadcast extends BroadcastReceiver {

    /**
     * Scheduled 500 ms after a second quick press. It keeps the receiver's context because
     * playNext needs one when the message fires.
     */
    class DoubleClickHandler extends Handler {
        final Context context;

        DoubleClickHandler(Context context) {
            this.context = context;
        }

        public void handleMessage(Message message) {
            // Acts only while doubleClick is still set and tripleClick is not. A third press flips both, and
            // this does nothing.
            if ((!PlayerState.doubleClick) || (PlayerState.tripleClick)) {
                return;
            }
            PlayHelperFunctions.playNext(context);
            Log.d("PIPLAYER", "HEADSETHOOK: Double Click");
        }
    }

    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is dereferenced directly, so the intent is expected to carry a non-null
        // action.
        if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
            // A media-button intent has to carry a key event extra, because its action is read on
            // the next line.
            KeyEvent keyevent = (KeyEvent) intent.getExtras().get("android.intent.extra.KEY_EVENT");
            // Only key-down events are handled. Every other action is ignored.
            if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyevent.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK: {
                        Log.d("KEYCODE", "TAG: KEYCODE_HEADSET_HOOK");
                        // lastClickTime is set on every press, so each gap is measured from the
                        // press just before, not from the first press.
                        long now = System.currentTimeMillis();
                        // A press more than 500 ms after the last one starts a new click sequence
                        if (now - PlayerState.lastClickTime > 500L) {
                            // Both flags are cleared so the single-click message scheduled below
                            // can act, unless a later press sets one of them first.
                            PlayerState.doubleClick = false;
                            PlayerState.tripleClick = false;
                            (new Handler() {
                                // Runs 500 ms after a sequence's first press, and toggles
                                // play/pause only if no second or third press set a flag
                                // meanwhile.
                                public void handleMessage(Message msg) {
                                    if ((PlayerState.doubleClick) || (PlayerState.tripleClick)) {
                                        return;
                                    }
                                    if (PlayerState.isPlaying) {
                                        PlayHelperFunctions.pause();
                                    } else {
                                        PlayHelperFunctions.play();
                                    }
                                    Log.d("PIPLAYER", "HEADSETHOOK: Single Click");
                                    PlayHelperFunctions.notifyStateChanged();
                                }
                            }).sendMessageDelayed(new Message(), 500L);
                        } else if (PlayerState.doubleClick) {
                            // Third quick press: previous plays at once and tripleClick silences
                            // the pending double-click message. Example: presses at 0, 300 and 600
                            // ms. The single message at 500 sees doubleClick and returns. The
                            // press at 600 plays previous. The double message at 800 sees
                            // tripleClick and returns.
                            PlayerState.doubleClick = false;
                            PlayerState.tripleClick = true;
                            PlayHelperFunctions.playPrevious(context);
                            Log.d("PIPLAYER", "HEADSETHOOK: Triple Click");
                        } else {
                            // Second quick press. Example: presses at 0 and 300 ms. The gap of 300
                            // is not over 500, so doubleClick is set. The single message at 500
                            // returns, and the double message at 800 plays next.
                            PlayerState.doubleClick = true;
                            (new DoubleClickHandler(context)).sendMessageDelayed(new Message(), 500L);
                        }
                        // This has to stay after the gap comparison above. Setting it first would
                        // make every gap zero, and no press would ever start a new sequence.
                        PlayerState.lastClickTime = now;
                        // Returning skips the play/pause toggle after the switch.
                        return;
                    }
                    // Play/pause reaches the toggle below.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        PlayHelperFunctions.pause();
                        PlayHelperFunctions.notifyStateChanged();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.d("KEYCODE", "TAG: KEYCODE_MEDIA_NEXT");
                        PlayHelperFunctions.playNext(context);
                        PlayHelperFunctions.notifyStateChanged();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.d("KEYCODE", "TAG: KEYCODE_MEDIA_PREVIOUS");
                        PlayHelperFunctions.playPrevious(context);
                        PlayHelperFunctions.notifyStateChanged();
                        return;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.d("KEYCODE", "TAG: KEYCODE_PLAY");
                        PlayHelperFunctions.play();
                        PlayHelperFunctions.notifyStateChanged();
                        return;
                    // Any other key code is ignored, with no state change notice.
                    default:
                        return;
                }
                // Only KEYCODE_MEDIA_PLAY_PAUSE gets here, since every other case returns.
                Log.d("KEYCODE", "TAG: KEYCODE_PAUSE");
                if (PlayerState.isPlaying) {
                    PlayHelperFunctions.pause();
                } else {
                    PlayHelperFunctions.play();
                }
                PlayHelperFunctions.notifyStateChanged();
                Log.d("KEYCODE", "TAG: KEYCODE_MEDIA_PLAY_PAUSE");
            }
        } else {
            Log.d("NotifBroadCast.Java", intent.getAction().toString());
            // Same cold-start reload as in the widget provider, so the commands below act on
            // restored state.
            if (PlaybackState.currentTitle == null && PlaybackState.currentPath == null) {
                MediaUtils.loadPreferences(context);
                AlbumArtHelper.appContext = context;
                Log.d("PREFERENCES", "preferences loaded from shared preferences");
            }
            // Matches are exact and case-sensitive. The play action toggles, so it pauses when
            // music is already playing.
            if (intent.getAction().equals("com.tutorialsface.audioplayer.play"))
                if (PlayerState.isPlaying)
                    PlayHelperFunctions.pause();
                else
                    PlayHelperFunctions.play();
            else
            if (intent.getAction().equals("com.tutorialsface.audioplayer.pause"))
                PlayHelperFunctions.pause();
            else
            if (intent.getAction().equals("com.tutorialsface.audioplayer.next"))
                PlayHelperFunctions.playNext(context);
            else
            if (intent.getAction().equals("com.tutorialsface.audioplayer.delete")) {
                // Pauses, marks the service as stopped, removes the notification and stops its
                // service, then persists state last.
                PlayHelperFunctions.pause();
                PlayHelperFunctions.isServiceRunning = false;
                LockScreenNotification.removeNotification(context);
                context.stopService(new Intent(context, LockScreenNotification.class));
                MediaUtils.savePreferences(context);
            } else
            if (intent.getAction().equals("com.tutorialsface.audioplayer.previous"))
                PlayHelperFunctions.playPrevious(context);
            else
            if (intent.getAction().equals("com.tutorialsface.audioplayer.openApp")) {
                // Closes the notification shade and other system dialogs before the app opens.
                context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                Intent intent1 = new Intent(context, MainActivity.class);
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                // brings an existing MainActivity forward and clears the activities above it.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent1);
            }
            // Runs after every action handled in this branch, including openApp and action strings
            // that match nothing.
            PlayHelperFunctions.notifyStateChanged();
        }
    }
}
