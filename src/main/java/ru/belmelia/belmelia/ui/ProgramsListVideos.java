/*
 * Lists the videos tagged with Loader.currentProgrammsTag. On a tap, it records the position in
 * Loader, saves the scroll state and replaces its content with VideoInterface.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.adapter.ListAdapter;
import ru.belmelia.belmelia.service.SwitchActivityManager;

public class ProgramsListVideos extends ActivityGroup {
	public static ListView listView;
	public static Parcelable state;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_videos);
		Loader.currentActivity = "Список-Лист";

		// arrScr[1] is recomputed only after currentActivity names this screen.
		Loader.arrScr[1] = SwitchActivityManager
				.getCurrentTabActivityState(Loader.currentTab,
						Loader.currentActivity);
		
		listView = (ListView) findViewById(R.id.list_videos);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// returnPosition returns its argument unchanged, so this stores the adapter
				// position of the tapped row.
				Loader.currentProgrammsVideoPosition = returnPosition(position);
				Loader.programmsExitStatus = 0;
				state = listView.onSaveInstanceState();
				Intent intent = new Intent(v.getContext(), VideoInterface.class);
				ProgramsListVideos.this.replaceContentView("VideoInterface",
						intent);
			}
		});
		// The tagged videos are read into the adapter before clearTaggedVideos runs. The Programs
		// click handler then sets a fresh adapter on this same list.
		listView.setAdapter(new ListAdapter(ProgramsListVideos.this,
				Loader.videosLibrary
						.getVideosByTag(Loader.currentProgrammsTag)));
		Loader.videosLibrary.clearTaggedVideos();
	}

	@Override
	protected void onPause() {
		super.onPause();
		state = listView.onSaveInstanceState();
	}

	/**
	 * Works as in Programs: the started child's decor view replaces this screen's content.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager()
				.startActivity(id,
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}

	public static int returnPosition(int position) {
		return position;
	}
}
