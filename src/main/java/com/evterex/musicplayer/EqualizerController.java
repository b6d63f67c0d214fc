/*
 * Applies a list of band percentages to an Android Equalizer, scaling each into the device's
 * millibel range taken from EqualizerLimits.
 */
package com.evterex.musicplayer;

import android.media.audiofx.Equalizer;

import java.util.ArrayList;

public class EqualizerController
{
  EqualizerLimits limits;
  
  public EqualizerController(EqualizerLimits lim)
  {
    limits = lim;
  }
  
  public void applyBandLevels(ArrayList<Integer> levels, Equalizer eqSystem)
  {
    int   minLevel  = limits.getMinLevel();
    if (levels == null || levels.size() == 0) return;
    for(int i=0; i<limits.getBandCountCapped(); i++)
    {
      try
      {
        // Maps each percentage linearly: with range -1500..1500, 50 gives -1500 + 3000 * 50 / 100
        // = 0 and 100 gives 1500; a list shorter than the capped band count throws
        // IndexOutOfBoundsException, printed per band.
        eqSystem.setBandLevel((short) i, (short) (minLevel + (limits.getMaxLevel() - minLevel) * levels.get(i) / 100));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
