package com.evterex.musicplayer;

import android.media.audiofx.Equalizer;

/**
 * Band levels are in millibels as reported by the Equalizer. Band count is capped at 5 for
 * callers.
 */
public class EqualizerLimits
{
  private int     minLevel;
  private int     maxLevel;
  private int  bandCount;
  private int presetCount;
  private int  bandCountCapped;
  
  public EqualizerLimits(Equalizer eq)
  {
    resetDefaults();
    readFrom(eq);
  }
  
  public int getMinLevel()      { return minLevel;      }
  public int getMaxLevel()      { return maxLevel;      }
  public int getBandCountCapped() { return bandCountCapped; }
  public int getPresetCount()   { return presetCount;   }
  
  /**
   * Used before every read so that fields not reached by readFrom keep these values.
   */
  public void resetDefaults() // reset to sane defaults (e.g. if Equalizer is null or an error occurs, etc.)
  {
    minLevel  = -1500; maxLevel   = 1500;
    bandCount = 5;     bandCountCapped = 5;
    presetCount = 10;
  }
  
  /**
   * Fields are assigned in order. If a call throws partway, earlier fields keep the new values and
   * later ones keep the previous values.
   */
  public void readFrom(Equalizer eq)
  {
    try
    {
      if (eq != null)
      {
        short[] levels = eq.getBandLevelRange(); // always returns 2 levels: min and max
        bandCount = eq.getNumberOfBands();
        bandCountCapped = (bandCount > 5) ? 5 : bandCount;
        presetCount = eq.getNumberOfPresets();
        minLevel  = levels[0];
        maxLevel  = levels[1];
      }
    }
    catch (Exception e) // all exceptions of the Equalizer class are runtime ones, so just catch all
    {
      
    }
  }
}
