/*
 * Lists the device's audio tracks from the media store, sorted by title regardless of case.
 * onCreate sets up the toolbar and themed background, then queries the store. Each row goes
 * through readSong into shared fields before a TrackInfo is built from them. Rows with a missing
 * value, an unsupported path or a read error are skipped. Kept tracks and their ids fill two
 * parallel lists, which go to CutterAdapter with this activity as the selection listener, and a
 * fast scroller is attached; with no tracks, an empty message shows instead. The search action
 * opens the search screen with reason "cutter".
 */
package com.evterex.musicplayer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class CutterListActivity extends android.support.v7.app.AppCompatActivity implements ItemSelectionListener {
   CutterAdapter adapter;
   ArrayList<TrackInfo> cutterItems;
   RelativeLayout outerLayout;
   RecyclerView recyclerView;
   Toolbar toolbar;
   Typeface typeface;
   String title, path, album, artist, duration;
   Long id;
   TextView emptyMessage;
   ArrayList<String> songIds;
   LinearLayoutManager layoutManager;

   /**
    * Starts the per-row fields at known values; readSong overwrites all of them for every row it
    * reads.
    */
   public CutterListActivity() {
       this.title = "";
       this.path = "";
       this.album = "";
       this.artist = "";
       this.duration = "";
       this.id = null;
       recyclerView = null;
       layoutManager = null;
   }

   /**
    * Plays the slide-to-right animation, the reverse of the slide-in that onCreate starts with.
    */
   public void onBackPressed() {
      super.onBackPressed();
      this.finish();
      this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.cutter_listing_menut, menu);
      return true;
   }

   /**
    * Returning false leaves long presses unconsumed; plain selection likewise does nothing here.
    */
   @Override
   public boolean onItemLongPressed(int pos) {
      return false;
   }

   @Override
   public void onItemSelected(int pos) {
   }

   /**
    * The home arrow acts like back. Returning true marks every item as handled, including ids not
    * matched below.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case android.R.id.home:
         this.onBackPressed();
         break;
      case R.id.action_search:
         Intent intent = new Intent(this, SearchResultTestActivity.class);
         intent.putExtra("reason", "cutter");
         this.startActivity(intent);
      }

      return true;
   }

   // Reads the current row into the fields; true when every value is present.
   public boolean readSong(Cursor cursor) {
      this.title = cursor.getString(cursor.getColumnIndex("title"));
      // Long.valueOf never yields null, so the id check in the return line always passes.
      this.id = Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
      this.path = cursor.getString(cursor.getColumnIndex("_data"));
      this.album = cursor.getString(cursor.getColumnIndex("album"));
      this.artist = cursor.getString(cursor.getColumnIndex("artist"));
      // A null or non-numeric duration makes Long.parseLong throw; onCreate's catch absorbs it and
      // the row is skipped. For example, the string "215000" is parsed to 215000 before
      // formatting.
      this.duration = MediaUtils.formatDuration(Long.parseLong(cursor.getString(cursor.getColumnIndex("duration"))));
      return this.title != null && this.id != null && this.path != null && this.album != null && this.artist != null && this.duration != null;
   }

   public Cursor queryAudio() {
      // A null projection returns every column; the sort puts "apple" before "Banana" because case
      // is ignored.
      return this.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title COLLATE NOCASE ASC");
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.cutter_listing_layout);
      this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
      this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/ProximaNova-Semibold.otf");
      this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      TextView title = (TextView)this.toolbar.findViewById(R.id.toolbar_title);
      title.setTypeface(this.typeface);
      this.setSupportActionBar(this.toolbar);
      this.setTitle("");
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.toolbar.inflateMenu(R.menu.main);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.firstFragRecycler);
      this.emptyMessage = (TextView)this.findViewById(R.id.sorryMessage);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this.getApplicationContext());
      this.recyclerView.setLayoutManager(this.layoutManager);
      this.cutterItems = new ArrayList<>();
      this.songIds = new ArrayList<>();
      Cursor cursor = this.queryAudio();
      this.outerLayout = (RelativeLayout)this.findViewById(R.id.firstFragOuter);
      int counter = 0;
      // Theme 2 draws a screen-sized bitmap behind the list; every other theme uses a flat
      // background colour.
      if(ThemeSettings.themeIndex == 2) {
         ImageView background = (ImageView)this.findViewById(R.id.outer_bg);
         background.setImageBitmap(MediaUtils.decodeBitmap(R.drawable.main_bg_1, MediaUtils.screenWidth, MediaUtils.screenHeight, this.getBaseContext()));
         this.recyclerView.setBackgroundColor(ThemeSettings.backgroundColor);
      } else {
         this.outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
      }

      // When the query returns null the loop never runs, counter stays 0 and the empty message
      // shows.
      while(cursor != null && cursor.moveToNext()) {

          try {
              if (this.readSong(cursor)) {
                  // Positions come from counter, which only grows for kept rows, so they stay
                  // contiguous: a supported A, an unsupported B and a supported C get 0, none and
                  // 1.
                  TrackInfo item = new TrackInfo(counter, this.id.toString(), this.title, this.artist, this.duration, this.path);
                  if (MediaUtils.isSupportedFormat(this.path)) {
                      this.cutterItems.add(item);
                      this.songIds.add(this.id.toString());
                      ++counter;
                  }
              }
          }catch(Exception ex){

          }
      }

      // The cursor is closed once all rows are copied, before the adapter is built.
      MediaUtils.closeCursor(cursor);
      // Here counter equals the size of cutterItems.
      if(counter > 0) {
         this.adapter = new CutterAdapter(this, this.cutterItems, this.songIds, this);
         this.recyclerView.setAdapter(this.adapter);
         this.recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
         VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller)this.findViewById(R.id.first_frag_fast_scroller);
         fastScroller.setVisibility(View.VISIBLE);
         fastScroller.setRecyclerView(this.recyclerView);
         // The fast scroller follows the list by receiving its scroll events.
         this.recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
         fastScroller.setHandleColor(ThemeSettings.accentColor);
         xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator scrollerSecTitleIndicator = (xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator)this.findViewById(R.id.fast_scroller_section_title_indicator);
         scrollerSecTitleIndicator.setVisibility(View.VISIBLE);
         fastScroller.setSectionIndicator(scrollerSecTitleIndicator);
      } else {
         this.emptyMessage.setVisibility(View.VISIBLE);
         this.emptyMessage.setTextColor(ThemeSettings.textColor);
         this.recyclerView.setVisibility(View.GONE);
      }

   }
}
