/*
 * Shows the videos of the chosen theme in a grid whose adapter is set by whoever starts this
 * screen, and opens VideoInterface on a tap. gridView and state are static, so Themes and
 * SwitchActivity can reach the grid and restore its scroll position after rebuilding it.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.service.SwitchActivityManager;

public class ThemesGridVideos extends ActivityGroup {

	public static Parcelable state = null;
	public static GridView gridView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_videos);

		// Records this screen so that slot 2 of arrScr points back to it on resume.
		Loader.currentActivity = "Список-Сетка";
		Loader.arrScr[2] = SwitchActivityManager.getCurrentTabActivityState(
				Loader.currentTab, Loader.currentActivity);

		gridView = (GridView) findViewById(R.id.grid_videos);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The scroll state is saved before leaving, so Back can restore the grid at the
				// same place.
				state = gridView.onSaveInstanceState();
				Loader.currentThemesVideoPosition = returnPosition(position);
				// Status 0 makes the next Back return from the video to this grid.
				Loader.themesExitStatus = 0;
				Intent activityIntent = new Intent(getBaseContext(),
						VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Also saved on pause, so the position survives leaving this screen by routes other than a
		// tap.
		state = gridView.onSaveInstanceState();
	}

	/**
	 * Returns its argument unchanged, so the tapped grid position is stored as the video index.
	 */
	public static int returnPosition(int position) {
		return position;
	}

	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager().startActivity(id,
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}
}
