/*
 * Wraps the default SharedPreferences with typed getters and setters; each setter opens its own
 * editor and calls apply(). With apply(), a value can be read back at once while it is written to
 * disk in the background. Int and string lists are stored as a single string joined with a fixed
 * separator and split back on that separator when read.
 */
package com.evterex.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceStore {
    private SharedPreferences prefs;
    /**
     * getString returns this instead of null for a missing key.
     */
    private String emptyString = "";
    public PreferenceStore(Context mContext){
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public int getInt(String tag, int defaultValue){
        return prefs.getInt(tag, defaultValue);
    }

    /**
     * Every part must parse as an int, or Integer.parseInt throws NumberFormatException; lists
     * written by putIntList meet this.
     */
    public ArrayList<Integer> getIntList(String tag){
        String str = prefs.getString(tag, "");
        List<String> parts = new ArrayList<>(Arrays.asList(TextUtils.split(str,"‚‗‚")));
        ArrayList<Integer> values = new ArrayList<>();
        for(String part:parts){
            values.add(Integer.parseInt(part));
        }
        return values;
    }

    public long getLong(String tag, long defaultValue){
        return prefs.getLong(tag, defaultValue);
    }

    public String getString(String tag){
        return prefs.getString(tag, emptyString);
    }

    /**
     * The returned list is a new ArrayList, so callers can add to it or remove from it.
     */
    public ArrayList<String> getStringList(String tag){
        String str = prefs.getString(tag, "");

        return new ArrayList<String>(Arrays.asList(TextUtils.split(str,"‚‗‚")));
    }

    public boolean getBoolean(String tag, boolean defaultValue){
        return prefs.getBoolean(tag, defaultValue);
    }

    public void putInt(String tag, int val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(tag,val).apply();
    }

    /**
     * Integer values never contain the separator, so each element reads back as exactly one part.
     */
    public void putIntList(String tag, ArrayList<Integer> intList){
        Integer[] intArray = new Integer[intList.size()];
        intArray = intList.toArray(intArray);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tag,TextUtils.join("‚‗‚", intArray)).apply();
    }

    public void putLong(String tag, long val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(tag,val).apply();
    }

    public void putString(String tag, String val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tag,val).apply();
    }

    /**
     * No element may contain the separator, since reading would then split it into extra items.
     */
    public void putStringList(String tag, ArrayList<String> stringList){
        String[] stringArray = new String[stringList.size()];
        stringArray = stringList.toArray(stringArray);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tag,TextUtils.join("‚‗‚", stringArray)).apply();
    }

    public void putBoolean(String tag, boolean val){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tag,val).apply();
    }
}
