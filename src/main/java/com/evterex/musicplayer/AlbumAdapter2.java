/*
 * Shows albums in a RecyclerView as cards with title, artist and cover art, and gives a
 * fast-scroll index by the first letter of each album name. The constructor builds the letter
 * tables once. bindAlbumView colours each card by theme and row parity, loads its art with Glide
 * and shows the selection overlay from SelectableAdapter's isSelected. A row tap opens
 * SongsUnderTest for that album unless MainActivity.actionModeActive is on; in that case taps,
 * like long presses, go to the ItemSelectionListener. The overflow button opens a popup whose
 * AlbumMenuListener plays, queues, shares, edits or deletes the album, and a confirmed delete
 * removes its tracks and then the row through removeItem.
 */
package com.evterex.musicplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AlbumAdapter2 extends SelectableAdapter implements SectionIndexer {

	Typeface typeface;
	Activity activity;
	/**
	 * Static, so each new adapter replaces the list that every AlbumViewHolder reads in onClick,
	 * including holders made by earlier adapters. It is the caller's own list, so removeItem
	 * shrinks that list too.
	 */
	static List<MediaItem> albums;
	float artSize;
	ArrayList<String> titles;
    /**
     * Maps each uppercase first letter to the lowest position whose album name starts with it,
     * e.g. A to 0 and B to 2 for Abba, Alpha, Beta.
     */
    HashMap<String,Integer> sectionIndexes ;
    /**
     * Maps every position from 0 up to the last title index to a section number; the keys are
     * contiguous, which getSectionForPosition relies on.
     */
    HashMap<Integer,Integer> positionToSection;
    String[] sectionNames;
	private ItemSelectionListener clickListener;
	
	
	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       bindAlbumView((AlbumViewHolder) holder, position);
    }
    
    public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_layout_list_inner, parent, false);
        return new AlbumViewHolder(activity,v, clickListener);
    }
    
    public void bindAlbumView(AlbumViewHolder holder, int pos) {
        // Theme 2 gives every card one colour; other themes stripe the rows, with even positions
        // getting altCardColor, so rows after a removal must be rebound to keep the stripes right.
        if(ThemeSettings.themeIndex == 2){
        	holder.cardView.setCardBackgroundColor(ThemeSettings.cardColor);
        }else{
	        if(pos%2 ==0)
	        {
	        	holder.cardView.setCardBackgroundColor(ThemeSettings.altCardColor);
	        }else{
	        	holder.cardView.setCardBackgroundColor(ThemeSettings.cardColor);
	        }
        }
        holder.titleView.setText(albums.get(pos).getName());
        holder.titleView.setTextColor(ThemeSettings.textColor);
        holder.titleView.setTypeface(typeface);
        holder.artistView.setText(albums.get(pos).getArtist());
        holder.artistView.setTextColor(ThemeSettings.secondaryTextColor);
        holder.artistView.setTypeface(typeface);
        // Art is loaded from the file path, skips the memory cache and is scaled to artSize
        // square; a missing or unreadable file shows the default small image.
        Glide.with(activity)
        .load(Uri.parse("file://" + albums.get(pos).getAlbumArtPath()))
        		.asBitmap()
        		.placeholder(R.drawable.music_default_small)
        		.error(R.drawable.music_default_small)
        		.skipMemoryCache(true)
        		.override((int) artSize, (int) artSize)
        		.into(holder.artView);
        // Selected rows show the overlay and hide the overflow button, so the popup can't be
        // opened from a row that is part of a selection.
        holder.selectedOverlay.setVisibility(isSelected(pos) ? View.VISIBLE : View.INVISIBLE);
        // The listener keeps the position from bind time; removeItem's range-changed notice
        // rebinds later rows so their listeners get the shifted positions.
        holder.overflowButton.setOnClickListener(new OverflowClickListener(pos));
        holder.overflowButton.setVisibility(isSelected(pos) ? View.INVISIBLE : View.VISIBLE);
    }

	
	@Override
	public int getItemCount() {
		return albums.size();
	}

	
    @Override
    public int getSectionForPosition(int position) {
    	// Starts at 0 and stays 0 when the table is empty (no albums) or when a lookup throws,
    	// since the exception is only logged.
    	int sect = 0;
    	try {
			if(positionToSection.size() > 0)
			{
				Integer sectionNo = positionToSection.get(position);
				if(sectionNo != null)
				{
					sect = sectionNo.intValue();
				}else{
					// positions past the last mapped one belong to the last section
					sect = positionToSection.get(positionToSection.size() - 1);	
				}
			}
			else 
			{
				sect = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sect;
    }


    @Override
    public Object[] getSections() {
        return sectionNames;
    }

    @Override
    public int getPositionForSection(int section) {

        // section must be in 0..sectionNames.length-1; the result is the lowest position whose
        // name starts with that letter.
        return sectionIndexes.get(sectionNames[section]);
    }
    
    
	/**
	 * Builds the section tables once, so later list changes are not reflected in them. Section
	 * numbers follow ascending positions while names are sorted alphabetically, and the two line
	 * up only when albums are sorted by name.
	 */
	public AlbumAdapter2(ItemSelectionListener listener, List<MediaItem> albumList,
			Activity activity) {
		clickListener = listener;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");
		this.albums = albumList;
		this.activity = activity;
		MyApplication myApplication = (MyApplication)activity.getApplication();
		// Converts 45dp to pixels for the current screen, e.g. 90 at a density of 2.0;
		// bindAlbumView's int cast drops any fraction.
		artSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                45, activity.getResources()
                .getDisplayMetrics());
		
		titles= new ArrayList<>();
        sectionIndexes = new HashMap<>();
        positionToSection = new HashMap<>();
        // walk backwards so each first letter ends up mapped to its lowest position
    	for (int i = albums.size() - 1; i >= 0; i--) {   		
	        String s = albums.get(i).getName();
	        // Empty names are skipped, so titles can be shorter than albums and such albums start
	        // no section.
	        if(s.length() >= 1) 
	        {
	            titles.add(s);
	        	sectionIndexes.put((s.substring(0,1)).toUpperCase(),i);
	        }
    	}
        
  
        List<String> sectionList = new ArrayList<>();
        for (String s : sectionIndexes.keySet())
        {
            sectionList.add(s);
        }
          // Keys are already uppercase, so the case-insensitive sort gives plain alphabetical
          // section names for the fast-scroll labels.
          Collections.sort(sectionList,String.CASE_INSENSITIVE_ORDER);
        sectionNames = new String[sectionList.size()];
        sectionList.toArray(sectionNames);

        List<Integer> positionList = new ArrayList<>();
        for (Integer i : sectionIndexes.values())
        {
        	positionList.add(i);
        }
        // Adds the last title index as a closing boundary so the loop below has an end for the
        // final section; with no titles it adds -1 and the loop never runs.
        positionList.add(titles.size() - 1);
        Collections.sort(positionList);
        int position = 0, section = 0;
        // Each pair of neighbouring boundaries fills one section. For Abba, Alpha, Beta, Cat the
        // boundaries sort to 0, 2, 3, 3, giving positions 0 and 1 section 0, position 2 section 1
        // and position 3 section 2.
        for(int i = 0; i < positionList.size() - 1 ; i++)
        {
        	int posSection = positionList.get(i+1);
        	// The do-while records at least one position per pass, which is what gives the final
        	// position its section when the last two boundaries are equal.
        	do{
        		positionToSection.put(position, section);
        		position++;
        	}while (position < posSection);
        	section++;
        }
        
	}
	
    /**
     * Does nothing while MainActivity.actionModeActive is on.
     */
    void showOverflowMenu(View anchor,Activity activity, MediaItem mi) {
    	if(!MainActivity.actionModeActive){
	        PopupMenu popup = new PopupMenu(activity, anchor);
	        popup.inflate(R.menu.menu_non_track);
	        // indexOf gives -1 if the item is no longer in albums. removeItem ignores negative
	        // positions.
	        popup.setOnMenuItemClickListener(new AlbumMenuListener(activity, mi.getAlbumId(),mi.getName(), albums.indexOf(mi)));
	        popup.show();
    	}
	}

    /**
     * Binds one card's views and routes its taps; being static, it reaches the adapter's static
     * albums list by getAdapterPosition.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        CardView cardView;
        TextView titleView;
        TextView artistView;
        RoundedImageView artView;
        View selectedOverlay;
        Activity activity;
        ImageView overflowButton;
        private ItemSelectionListener listener;

        public AlbumViewHolder(Activity activity, View itemView, ItemSelectionListener listener) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            titleView = (TextView) itemView.findViewById(R.id.playList_name);
            artistView = (TextView) itemView.findViewById(R.id.album_artist);
            artView = (RoundedImageView) itemView.findViewById(R.id.album_art);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            this.activity = activity;
            overflowButton = (ImageView) itemView.findViewById(R.id.my_overflow);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

		

		@Override
		public boolean onLongClick(View view) {
			 if (listener != null) {
	                return listener.onItemLongPressed(getAdapterPosition());
	            }
	            return false;
		}

		@Override
		public void onClick(View v) {
			System.out.println("on click album recycler");
			// Outside action mode a tap opens SongsUnderTest with kind Album plus the album id and
			// name; inside action mode the tap is passed to the listener's onItemSelected instead.
			if(!MainActivity.actionModeActive){
				System.out.println("on click album recycler if");
	            Intent i = new Intent(activity, SongsUnderTest.class);
	            i.putExtra("X","Album");
	            i.putExtra("id", albums.get(getAdapterPosition()).getAlbumId());
	            i.putExtra("title", albums.get(getAdapterPosition()).getName());
	            activity.startActivity(i);
			
			
		}
        else	if (listener != null) {
        	System.out.println("on click album recycler else");
                listener.onItemSelected(getAdapterPosition());
            
    	}
}
    }
    
    class AlbumMenuListener implements PopupMenu.OnMenuItemClickListener {
	    final Activity activity;
	    final Long albumId;
	    final String albumName;
	    final int position;
    	
    	AlbumMenuListener(Activity activity, Long albumId,String name, int position) {
    		this.activity = activity;
    		this.albumId = albumId;
    		this.albumName = name;
    		this .position = position;
    		
    	}
    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    	@Override
    	public boolean onMenuItemClick(MenuItem item) {
    		
    		// Every item, including unmatched ids, returns true so the click counts as handled.
    		// Play, play-next, queue, playlist, share and edit each pass the album id with kind
    		// album to MediaUtils.
    		switch (item.getItemId()) {
    			case R.id.cnt_menu_play:
    				MediaUtils.play(activity, albumId,"album",false);
    				break;
    			case R.id.cnt_menu_play_next:
    				MediaUtils.playNext(activity, albumId,"album");
    				break;
    			case R.id.cnt_menu_add_queue:
    				MediaUtils.addToQueue(activity, albumId,"album");
    				break;
    			case R.id.addToPlaylist:
    				Intent p = MediaUtils.getAddToPlaylistIntent(activity, albumId,"album");
    			activity.startActivity(p);
    			break;
    			case R.id.cnt_mnu_share:
    				Intent sh = MediaUtils.getShareIntent(activity, albumId,"album");
    				activity.startActivity(sh);
    				break;
    			case R.id.cnt_mnu_delete:
    				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    				builder.setTitle("Confirm Delete");
    				builder.setMessage("Are you sure you want to permanently delete the selected Album?");
    				builder.setCancelable(true);
    				
    				// Each button gets its own DeleteButtonListener, which tells them apart by the
    				// which argument.
    				builder.setPositiveButton("Yes",new DeleteButtonListener(activity, albumId,position));
    						
    				builder.setNegativeButton("No",
    						new DeleteButtonListener(activity, albumId,position));
    				
    				AlertDialog dialog = builder.create();
    				dialog.show();
    				break;
    			case R.id.cnt_mnu_edit:
    				MediaUtils.editTags(albumId, albumName, activity);
    			break;
    		}
    		return true;
    	}

    	class DeleteButtonListener implements DialogInterface.OnClickListener{
    		
    		final Activity activity;
    	    final Long albumId;
    	    final int position;
    			DeleteButtonListener(Activity act, Long albumId, int position){
    				activity = act;
    				this.albumId = albumId;
    				this.position = position;
    				
    			}
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Deletes each track of the album: the file first, then its MediaStore row and
    				// its SongInfoDatabase entry. A track whose file can't be deleted keeps its
    				// rows and is skipped.
    				if(which == DialogInterface.BUTTON_POSITIVE)
    				{
    					ContentResolver resolver = activity.getApplicationContext().getContentResolver();
    					Cursor c;
    					c = CursorFactory.queryItemsByKind(activity.getApplicationContext(), albumId, "album");
    					while(c.moveToNext())
    					{
    						String id = c.getString(0);
    						TrackInfo ti = MediaUtils.getTrackInfo(id, activity.getApplicationContext());
    						// A missing TrackInfo stops the whole delete; tracks already removed
    						// stay removed and the album row stays in the list.
    						if(ti == null)
    						{
    							Toast.makeText(activity, "Sorry..There seems to be a problem with deleting the file.", Toast.LENGTH_SHORT).show();
    							MediaUtils.closeCursor(c);
    							return;
    						}	
    						File f = new File(ti.getPath());
    						boolean deleted = f.delete();
    						if(deleted)
    						{
    						 	resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?", new String[]{id});
    						 	SongInfoDatabase.getInstance(AlbumAdapter2.this.activity.getApplicationContext()).deleteSong(id);
    						}
    					}
    					// Reported and removed from the list even if some files could not be
    					// deleted.
    					Toast.makeText(activity, "Album Deleted", Toast.LENGTH_SHORT).show();
    					removeItem(position);
    					MediaUtils.closeCursor(c);
    					dialog.cancel();
    				}else if(which == DialogInterface.BUTTON_NEGATIVE){
    					dialog.cancel();
    				}
    				
    			}
    		}
    }
    class OverflowClickListener implements View.OnClickListener {
        final int position;
        OverflowClickListener(int position) { this.position = position; }

        @Override
        public void onClick(View v) {
            showOverflowMenu(v, activity, albums.get(position));
        }
    };

    public void removeItem(int position) {
        // A negative position, as from indexOf on an album that is gone, changes nothing.
        if(position >= 0) {
            albums.remove(position);
            notifyItemRemoved(position);
            // Later rows are rebound so their stripe colour and overflow listener position match
            // their new index.
            notifyItemRangeChanged(position, albums.size());
        }
    }
}
