package com.evterex.musicplayer;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Polls app state and starts LockScreenNotification at most once, since lockScreenStarted is never
 * reset here.
 */
public class CheckForegroundService extends Service {
   Context context;
   Handler handler;
   boolean lockScreenStarted = false;

   // Counts as foreground when a foreground process of this package runs, or when no song is playing.
   private boolean isAppInForeground() {
      List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager)this.context.getSystemService("activity")).getRunningAppProcesses();
      boolean inForeground = false;
      // A null process list leaves the result false, which counts as background and can start the
      // lock screen.
      if(appProcesses != null) {
         boolean foreground = false;
         String packageName = this.context.getPackageName();
         boolean songPlaying = false;

         try {
            songPlaying = PlayerState.isPlaying;
         } catch (Exception e) {
            Log.i("CheckforegroundService", "Playhelperfunction.issongplaying is not available now");
         }

         Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();

         while(iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            // The process name must equal the package name exactly.
            if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
               foreground = true;
            }
         }

         // While no song plays, the app always counts as foreground, so leaving the app alone
         // never triggers the lock screen.
         if(!songPlaying) {
            foreground = true;
         }

         inForeground = foreground;
      }

      return inForeground;
   }

   public boolean isKeyguardLocked() {
      // A locked keyguard only counts while a song is playing.
      return ((KeyguardManager)this.context.getSystemService("keyguard")).inKeyguardRestrictedInputMode() && PlayerState.isPlaying;
   }

   public IBinder onBind(Intent intent) {
      return null;
   }

   public void onCreate() {
      super.onCreate();
   }

   public void onDestroy() {
      // ends the check loop that startMonitoring posts
      if(this.handler != null) {
         this.handler.removeCallbacksAndMessages(null);
      }
      super.onDestroy();
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      // The system does not recreate the service after killing it.
      int result = START_NOT_STICKY;

      try {
         this.context = this.getApplicationContext();
         this.startMonitoring();
         Log.d("SERVICE", "Service Started");
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   // Checks every 100 ms and starts the lock screen notification once.
   public void startMonitoring() {
      // Posts to the looper of the thread that calls this.
      this.handler = new Handler();
      this.handler.postDelayed(new Runnable() {
         public void run() {
            if(!CheckForegroundService.this.isAppInForeground() || CheckForegroundService.this.isKeyguardLocked()) {
               if(!CheckForegroundService.this.lockScreenStarted) {
                  CheckForegroundService.this.startService(new Intent(CheckForegroundService.this.getApplicationContext(), LockScreenNotification.class));
                  CheckForegroundService.this.lockScreenStarted = true;
               }
            }

            // Re-posts itself, so the check repeats every 100 ms until onDestroy removes it.
            CheckForegroundService.this.handler.postDelayed(this, 100L);
         }
      }, 100L);
   }
}
