/*
 * Binds each TrackInfo to a row and forwards the SectionIndexer calls to a LetterSections built
 * once from the titles. Unlike ArtistAdapter, it keeps no selection state. A tap acts only on
 * files that MediaUtils.isSupportedFormat accepts: it pauses playback if PlayerState says it is
 * running, then hands the path to the editor. A long press goes straight to the
 * ItemSelectionListener without a null check, so a listener must be supplied. The tracks list is
 * stored by reference.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Songs for the cutter. Rows show title, artist and duration; a tap opens the song in
 * RingdroidEditActivity. Sections are the titles' first letters, in list order.
 */
public class CutterAdapter extends RecyclerView.Adapter<CutterAdapter.CutterViewHolder> implements SectionIndexer {

    Activity activity;
    ArrayList<TrackInfo> tracks;
    /**
     * Must not be null: onLongClick calls it unchecked.
     */
    ItemSelectionListener listener;
    /**
     * Loaded once here and set on the three text views at each bind.
     */
    Typeface typeface;
    LetterSections sections;

    /**
     * Tracks as CutterListActivity builds them, with the title, the duration text and the file
     * path.
     */
    public CutterAdapter(Activity activity, ArrayList<TrackInfo> tracks, ArrayList<String> songIds, ItemSelectionListener listener) {
        this.activity = activity;
        this.tracks = tracks;
        this.listener = listener;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
        // Titles are taken in list order, and LetterSections starts a new section at each change
        // of first letter. For example, "Alone", "Bad", "Angel" give three sections: A, B, A.
        ArrayList<String> titles = new ArrayList<>();
        for (TrackInfo track : tracks) {
            titles.add(track.getTitle());
        }
        sections = new LetterSections(titles);
    }

    @Override
    public Object[] getSections() {
        return sections.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return sections.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections.getSectionForPosition(position);
    }

    @Override
    public CutterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cutter_list_inner, parent, false);
        return new CutterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CutterViewHolder holder, int position) {
        // Reads the stored list directly, so the row shows whatever the caller's list holds at
        // bind time.
        TrackInfo track = tracks.get(position);
        holder.title.setText(track.getTitle());
        holder.title.setTextColor(ThemeSettings.textColor);
        holder.title.setTypeface(typeface);
        holder.artist.setText(track.getArtist());
        holder.artist.setTextColor(ThemeSettings.secondaryTextColor);
        holder.artist.setTypeface(typeface);
        // Shown as given, with no formatting here.
        holder.duration.setText(track.getDuration());
        holder.duration.setTextColor(ThemeSettings.secondaryTextColor);
        holder.duration.setTypeface(typeface);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public class CutterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView title;
        TextView artist;
        TextView duration;

        public CutterViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.cutter_title);
            artist = (TextView) itemView.findViewById(R.id.cutter_artist);
            duration = (TextView) itemView.findViewById(R.id.cutter_duration);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's answer decides whether the long press is consumed.
            return listener.onItemLongPressed(getAdapterPosition());
        }

        /**
         * Playback is paused first so that it is not running while the editor opens.
         */
        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the current list rather than the one
            // at bind.
            String path = tracks.get(getAdapterPosition()).getPath();
            // Requires a path ending in ".mp3" in any letter case, on a file that exists.
            // "Song.MP3" passes; a ".m4a" file gets the toast.
            if (MediaUtils.isSupportedFormat(path)) {
                if (PlayerState.isPlaying) {
                    PlayHelperFunctions.pause();
                }
                Intent intent = new Intent(activity, RingdroidEditActivity.class);
                // The editor receives the file path under the "path" extra.
                intent.putExtra("path", path);
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "Sorry! This file format is not supported to cut.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
