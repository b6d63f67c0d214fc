/*
 * Loads an album's cover as a Bitmap from the media provider by album id, and keeps static shared
 * values (an app context, the two storage permissions and a sample size) for other classes to
 * read; loadAlbumArt never throws and returns null on any failure.
 */
package com.evterex.musicplayer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class AlbumArtHelper
{
  public static Context appContext;
  
  public static String[] storagePermissions = {
  		Manifest.permission.READ_EXTERNAL_STORAGE,
  		Manifest.permission.WRITE_EXTERNAL_STORAGE};
  
  public static int sampleSize = 1; // default
  
  public static Bitmap loadAlbumArt(Context context, Long album_id)
  {
  	Bitmap           artwork = null;
  	Uri              uri     = null;
  	
  	try
  	{
  		ContentResolver  res     = context.getContentResolver();
  		uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id);
  		artwork = MediaStore.Images.Media.getBitmap(res, uri);
  	}
  	catch (Exception e)
  	{
  	}
  	catch (OutOfMemoryError ex)
  	{
  		ex.printStackTrace();
  	}
  	
  	return artwork;
  }
  
}
