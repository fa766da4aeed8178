/*
 * Shows the favourite videos in a grid and opens a tapped one in VideoInterface, a child activity
 * hosted inside this ActivityGroup. It mirrors the "best" grid, but records its tab state in slot
 * 3 of Loader.arrScr and writes the favourites position and exit status. The favourites list is
 * refreshed from the preferences each time the activity is created.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.adapter.GridAdapter;
import ru.belmelia.belmelia.service.Library;
import ru.belmelia.belmelia.service.SwitchActivityManager;
import ru.belmelia.belmelia.service.Video;

public class FavoritesGridVideos extends ActivityGroup {

	public static GridView gridView;
	public static Parcelable state;

	public static Library lFavV;

	public static List<Video> favV = new ArrayList<Video>();
	public static SharedPreferences favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.grid_videos);

		Loader.currentActivity = "Список-Сетка";
		Loader.arrScr[3] = SwitchActivityManager.getCurrentTabActivityState(Loader.currentTab, Loader.currentActivity);

		gridView = (GridView) findViewById(R.id.grid_videos);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Kept in the static field so the scroll position outlives the grid being
				// replaced.
				state = gridView.onSaveInstanceState();

				Loader.currentFavoritesVideoPosition = returnPosition(position);
				Loader.favoritesExitStatus = 0;

				Intent activityIntent = new Intent(v.getContext(), VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);

			}

		});

		// The adapter is built from the videos that the "Favorites" preferences mark.
		gridView.setAdapter(new GridAdapter(this, Loader.setFavoritesVideos(Main.favV, Main.favorite)));

		// Follows setAdapter, so any earlier tagged selection is dropped only after the grid is
		// built.
		Loader.videosLibrary.clearTaggedVideos();

	}

	public static int returnPosition(int p) {
		return p;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This also stores the scroll state when leaving without a tap, for example on a tab
		// switch.
		state = gridView.onSaveInstanceState();
	}

	public void replaceContentView(String id, Intent newIntent) {
		// CLEAR_TOP makes the manager start a fresh child under the fixed id "VideoInterface"
		// instead of showing the old one.
		View view = getLocalActivityManager().startActivity(id, newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		this.setContentView(view);
	}

}
