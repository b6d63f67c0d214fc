/*
 * Screen that shows the current play queue as a list. onCreate applies the theme, resolves each id
 * in PlaybackState.queueIds to a TrackInfo, and binds the list to a SongListAdapter with an
 * ItemTouchHelper and a fast scroller attached. Drags begin when the adapter calls back into
 * onStartDrag. A 100 ms handler loop refreshes the adapter after each onResume, using the static
 * resumed flag set there, and stops once onDestroy sets destroyed. A banner ad may be loaded: it
 * becomes visible when loaded, and the list gets bottom padding equal to the ad's height.
 */
package com.evterex.musicplayer;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class NowPlayingListTest extends android.support.v7.app.AppCompatActivity implements PlaylistUnderRecyclerAdapter.DragStartListener {

	Toolbar toolbar;
	RelativeLayout outerLayout;
	LinearLayout innerLayout;
	Typeface semiboldTypeface, regularTypeface;
	SongListAdapter adapter;
	ArrayList<TrackInfo> songs;
	/**
	 * Static, so it is shared across instances of this activity. onResume sets it and the refresh
	 * loop clears it.
	 */
	static boolean resumed = false;
	/**
	 * Once true, the refresh loop stops posting itself again.
	 */
	boolean destroyed = false;
	Handler refreshHandler;

	private ItemTouchHelper itemTouchHelper;

	private int adHeight; // Variable to record the Height of the Ad that is loaded..

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_playing_list_test);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.otf");
		regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
		outerLayout = (RelativeLayout) findViewById(R.id.nowPlayingOuter);
		// Theme index 2 draws a bitmap background sized to the screen and colors only the inner
		// layout. Every other theme colors the outer layout instead.
		if (ThemeSettings.themeIndex == 2) {
			ImageView imageView = (ImageView) findViewById(R.id.outer_bg);
			imageView.setImageBitmap(MediaUtils.decodeBitmap(R.drawable.main_bg_1, MediaUtils.screenWidth,
			    MediaUtils.screenHeight, getBaseContext()));
			innerLayout = (LinearLayout) findViewById(R.id.nowPlayingInner);
			innerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
		} else {
			outerLayout.setBackgroundColor(ThemeSettings.backgroundColor);
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		title.setTypeface(semiboldTypeface);
		setSupportActionBar(toolbar);
		setTitle("");
		// The support action bar is non-null here because it was set on the line before.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.inflateMenu(R.menu.main);
		Button saveToPlaylist = (Button) findViewById(R.id.save_to_playlist);
		RecyclerView lv = (RecyclerView) findViewById(R.id.firstFragRecycler);
		lv.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
		lv.setLayoutManager(llm);
		songs = new ArrayList<TrackInfo>();
		int n = PlaybackState.queueIds.size();
		if (n > 0 && MainActivity.songIdMap != null) {
			for (int i = 0; i < n; i++) {
				// Ids that no song matches are skipped. songs can therefore be shorter than
				// queueIds, and its indices can differ.
				TrackInfo track = MediaUtils.getTrackInfo(PlaybackState.queueIds.get(i), getApplicationContext());
				if (track != null) {
					songs.add(track);
				}
			}
		} else {
			// Also reached when songIdMap is null even though names are queued. finish() does
			// not end onCreate, so the setup below still runs on an empty list.
			Toast.makeText(NowPlayingListTest.this, "Sorry! There are no songs to show!", Toast.LENGTH_SHORT).show();
			finish();
		}

		adapter = new SongListAdapter(songs, this, NowPlayingListTest.this);
		lv.setAdapter(adapter);
		lv.setItemAnimator(new DefaultItemAnimator());
		// The touch helper acts on the same adapter the list shows, so drags change the rows on
		// screen.
		DragSwipeCallback callback = new DragSwipeCallback(adapter, true, true);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(lv);

		// THE FAST SCROLLER THING IN RECYCLER VIEW
		VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.fast_scroller);

		// Connect the recycler to the scroller (to let the scroller scroll the list)
		fastScroller.setRecyclerView(lv);

		// Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
		lv.setOnScrollListener(fastScroller.getOnScrollListener());
		fastScroller.setHandleColor(ThemeSettings.accentColor);
		// Positions 0 to 4 scroll as they are. Later positions scroll two rows higher so that
		// earlier tracks show above the current one. Example: position 12 scrolls to row 10.
		if (PlaybackState.currentPosition < 5)
			lv.scrollToPosition(PlaybackState.currentPosition);
		else {
			lv.scrollToPosition(PlaybackState.currentPosition - 2);
		}
		saveToPlaylist.setTypeface(regularTypeface);
		saveToPlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NowPlayingListTest.this, PlayListSelectionTest.class);
				// The whole queue id list is handed to the playlist selection screen.
				intent.putExtra("selectedIdList", PlaybackState.queueIds);
				startActivity(intent);
			}
		});
		// Called once here. Each run of the loop posts the next one.
		startRefreshLoop();

		AdView mAdView = (AdView) findViewById(R.id.nowPlayingListAdView);
		// Hidden until AdVisibilityListener.onAdLoaded shows it, so a failed load leaves no empty
		// space.
		mAdView.setVisibility(View.GONE);
		// Ads are requested only when the user is not ad-free and PlayerState.pendingIndex exceeds
		// 10.
		if (!(PlayHelperFunctions.isAdFree(getApplicationContext())) && PlayerState.pendingIndex > 10) {
			// Requests from the emulator and the listed device ids are served as test ads.
			AdRequest adRequest = new AdRequest.Builder()
			    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			    .addTestDevice("2B7779D3D71F2A7341CE5DD57F354647")
			    .addTestDevice("45D57AC2A69CF8E2DA4BAF7C8AAAC5BA")
			    .addTestDevice("BB911A5B01E481A2DF86561C6A9F222C")
			    .build();
			mAdView.loadAd(adRequest);
			ViewTreeObserver vto = mAdView.getViewTreeObserver();
			// The global layout listener fires on every layout pass, so the padding follows the
			// ad's height once it has one.
			vto.addOnGlobalLayoutListener(new AdPaddingListener(mAdView, lv));
			mAdView.setAdListener(new AdVisibilityListener(mAdView));
			
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After finishing, the reverse slide animation mirrors the one set in onCreate.
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids this switch does not handle.
		switch (item.getItemId()) {
		case R.id.action_search:
			Intent intent = new Intent(this, SearchResultTestActivity.class);
			intent.putExtra("reason", "general");
			startActivity(intent);
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	public void startRefreshLoop() {
		// The loop reposts through this field, so the handler has to be assigned before the first
		// run.
		refreshHandler = new Handler();
		refreshHandler.postDelayed(new Runnable() {
			public void run() {
				// At most one adapter.notifyDataSetChanged() per resume, run within about 100 ms of it.
				if (resumed == true) {
					// The first onResume also sets the flag, so the list refreshes once shortly
					// after it first opens.
					adapter.notifyDataSetChanged();
					resumed = false;
				}
				if (destroyed == false) {
					refreshHandler.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	/**
	 * Makes the ad view visible from callback onAdLoaded(). The other callbacks only defer to the base
	 * class.
	 */
	class AdVisibilityListener extends AdListener {

		final AdView adView;

		AdVisibilityListener(AdView mAdView) {
			this.adView = mAdView;
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			adView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
		}

	}

	/**
	 * Gives the list bottom padding equal to the ad's height so the last rows are not hidden
	 * behind the banner.
	 */
	class AdPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {

		final AdView adView;
		final RecyclerView recyclerView;

		AdPaddingListener(AdView mAdView, RecyclerView recyclerView) {
			this.adView = mAdView;
			this.recyclerView = recyclerView;
		}

		@Override
		public void onGlobalLayout() {
			// The height stays 0 until the ad has been laid out. The guard leaves the padding
			// alone until then, and setting it also resets left, top and right padding to 0.
			adHeight = adView.getHeight();
			if (adHeight > 0) {
				recyclerView.setPadding(0, 0, 0, adHeight);
			}
		}
	}

}
