/*
 * Binds a list of PlaylistItem names to rows with alternating card colors and a selection overlay
 * from SelectableAdapter. A tap takes one of three paths. In pick mode, songIds are added to the
 * tapped playlist and the activity finishes. While MainActivity's action mode is on, the tap goes
 * to the listener as a selection toggle. Otherwise SongsUnderTest opens, with an X extra that says
 * which list to show. Long presses go to the listener when one is set.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Rows of playlist names. A tap opens the playlist's songs in SongsUnderTest, or, in pick mode,
 * adds the given song ids to the tapped playlist and closes the picking activity.
 */
public class PlaylistAdapter extends SelectableAdapter<PlaylistAdapter.PlaylistHolder> {

    private ItemSelectionListener listener;
    ArrayList<PlaylistItem> playlists;
    Activity activity;
    boolean pick;
    /**
     * Read only in pick mode.
     */
    ArrayList<String> songIds;
    Typeface typeface;

    public PlaylistAdapter(ItemSelectionListener listener, ArrayList<PlaylistItem> playlists, Activity activity,
                           boolean pick, ArrayList<String> songIds) {
        this.listener = listener;
        this.playlists = playlists;
        this.activity = activity;
        this.pick = pick;
        this.songIds = songIds;
        // The font is loaded from assets once per adapter and reused for every row.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_layout_inner, parent, false);
        return new PlaylistHolder(v);
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        // Theme 2 gives all rows one color; the other themes stripe them, so row 0 gets
        // altCardColor and row 1 gets backgroundColor.
        if (ThemeSettings.themeIndex == 2 || position % 2 != 0) {
            holder.cardView.setCardBackgroundColor(ThemeSettings.backgroundColor);
        } else {
            holder.cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
        }
        holder.nameView.setText(playlists.get(position).getName());
        holder.nameView.setTextColor(ThemeSettings.textColor);
        holder.nameView.setTypeface(typeface);
        // INVISIBLE rather than GONE keeps the overlay's space in the row's layout when the
        // selection changes.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        TextView nameView;
        View selectedOverlay;

        public PlaylistHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            nameView = (TextView) itemView.findViewById(R.id.playList_name);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a listener the long press is not consumed.
            return listener != null && listener.onItemLongPressed(getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place, so the tap maps to the item now
            // shown in that row.
            PlaylistItem playlist = playlists.get(getAdapterPosition());
            // Pick mode is checked before action mode, so a picking screen never toggles
            // selection.
            if (pick) {
                MediaUtils.addToPlaylist(activity, playlist.getPlaylistId(), songIds);
                Toast.makeText(activity, songIds.size() + " song(s) added to " + playlist.getName(), Toast.LENGTH_SHORT).show();
                activity.finish();
            } else if (MainActivity.actionModeActive) {
                if (listener != null)
                    listener.onItemSelected(getAdapterPosition());
            } else {
                Intent intent = new Intent(activity, SongsUnderTest.class);
                // A built-in row (playlist id -1) is named by X without spaces: RecentlyAdded,
                // MostPlayed or RecentlyPlayed.
                if (playlist.getPlaylistId() == -1) {
                    intent.putExtra("X", playlist.getName().replace(" ", ""));
                } else {
                    intent.putExtra("X", "Playlist");
                    intent.putExtra("id", playlist.getPlaylistId());
                }
                // title keeps the name with its spaces for display, while X for built-in rows has
                // them removed.
                intent.putExtra("title", playlist.getName());
                activity.startActivity(intent);
            }
        }
    }
}
