/*
 * Declares two operations, refresh and reset, for implementing classes to provide.
 */
package com.evterex.musicplayer;

public interface Refreshable {

        void refresh();

        void reset();

}
