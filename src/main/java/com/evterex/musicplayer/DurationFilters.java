/*
 * Builds the SQL selection fragment that keeps only media whose duration is at least
 * PlayerState.shortClipsMillis. The threshold is read on every call, so a changed setting applies
 * to the next query built.
 */
package com.evterex.musicplayer;

import android.provider.MediaStore;

/**
 * All four methods return the same clause. For example, a shortClipsMillis of 30000 gives "duration
 * >=30000".
 */
public class DurationFilters {
    public static String minDurationFilter() {
        String durationFilter = (MediaStore.Audio.Media.DURATION + " " + minDurationThreshold());
        return durationFilter;
    }
    public static String minDurationClause() {
        String durationClause = (MediaStore.Audio.Media.DURATION + " " + minDurationThreshold());
        return durationClause;
    }
    public static String minDurationWhere() {
        String durationWhere = (MediaStore.Audio.Media.DURATION + " " + minDurationThreshold());
        return durationWhere;
    }
    public static String minDurationSelection() {
        String durationSelection = (MediaStore.Audio.Media.DURATION + " " + minDurationThreshold());
        return durationSelection;
    }
    /**
     * The number is concatenated as-is, so the result can be placed directly in a MediaStore
     * selection string.
     */
    private static String minDurationThreshold() {
        String clause = (">=" + PlayerState.shortClipsMillis);
        return clause;
    }
}
