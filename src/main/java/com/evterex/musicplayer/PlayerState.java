/*
 * Holds the player's process-wide settings and playback state as mutable static fields with
 * starting values, read and written directly by other classes. No instance is needed, and nothing
 * in this class synchronizes access or saves values.
 */
package com.evterex.musicplayer;

import java.util.ArrayList;

public class PlayerState
{
  //////////////////////////////////////////////////////////////////////////////
  // PlayerState property
  //////////////////////////////////////////////////////////////////////////////
  public static int       songIndex = 0;
  public static long      lastClickTime = 0;
  public static int       volume = 0;
  public static boolean   shuffleEnabled = false;
  public static int       repeatMode = 0;
  /**
   * One list created at class load; every caller shares it and changes it in place.
   */
  public static ArrayList<Integer> playQueue = new ArrayList<Integer>();
  public static int     selectedIndex = 0;
  /**
   * These fields have no access modifier, so only classes in this package can reach them.
   */
  static int     pendingIndex = 0;
  static int     bandIndex = 0;
  static boolean wasPlaying = false;
  static boolean isSeeking = false;
  static boolean isPaused = false;
  /**
   * Starts as an empty string rather than null, so string methods can be called on it without a
   * null check.
   */
  public static String    defaultFolder="";
  /**
   * The default folder's depth; starts at -1 while no default folder is set.
   */
  public static int     defaultFolderDepth=-1;
  public static boolean   notificationsEnabled = true;
  public static boolean   autoPlay = true;
  public static boolean   fullAlbumArt = true;
  public static boolean   isPlaying = false;
  public static int		albumViewType = 1;
  public static int equalizerMode=0;
  public static boolean doubleClick=false;
  public static boolean tripleClick=false;
  public static boolean screenOn=false;
  public static boolean floatingLyrics=false;
  /**
   * Shortest song length shown, in milliseconds, so 10000 is ten seconds.
   */
  public static long	shortClipsMillis=10000;
  //////////////////////////////////////////////////////////////////////////////
  // PlayerState property
  //////////////////////////////////////////////////////////////////////////////

}
