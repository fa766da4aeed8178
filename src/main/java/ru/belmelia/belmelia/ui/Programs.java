/*
 * Shows the program list built from string-array resources. On a tap, it swaps its own content for
 * a ProgramsListVideos screen holding the videos tagged with that program. Data passes through
 * Loader's static fields and this class's statics: the tapped tag, an exit status code and the
 * saved list scroll state.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.adapter.ListAdapter;
import ru.belmelia.belmelia.service.SwitchActivityManager;

public class Programs extends ActivityGroup {
	public static ListView mListView;
	public static Parcelable state;
	public static SimpleAdapter programsAdapter;
	public static String[] programs_titles;
	public static String[] programs_imgs;
	public static String[] programs_descriptions;

	public static View.OnClickListener topBarClickListener;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programs);
		Loader.currentActivity = "Список-Программы";

		// arrScr[1] is derived from Loader.currentTab and the activity name set just above, so
		// that assignment must come first.
		Loader.arrScr[1] = SwitchActivityManager
				.getCurrentTabActivityState(Loader.currentTab,
						Loader.currentActivity);
		Loader.programmsExitStatus = 2;

		mListView = (ListView) findViewById(R.id.list_programs);

		programs_titles = getResources()
				.getStringArray(R.array.programms_titles);
		int len = programs_titles.length;
		programs_descriptions = getResources().getStringArray(
				R.array.programms_descriptions);
		// Image ids are looked up by the drawable names p0, p1 and so on, one per title; three
		// titles give p0..p2. They are kept as strings because SimpleAdapter binds a string to an
		// ImageView as a resource id, and a missing drawable yields 0.
		programs_imgs = new String[len];
		for (int i = 0; i < len; i++) {
			programs_imgs[i] = String.valueOf(getResources().getIdentifier(
					"p" + i, "drawable", getPackageName()));
		}

		ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();

		// The descriptions array needs at least as many entries as titles, or this loop throws.
		for (int i = 0; i < programs_titles.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("programm_title", programs_titles[i]);
			map.put("programm_description", programs_descriptions[i]);
			map.put("programm_img", programs_imgs[i]);
			listItem.add(map);
		}

		programsAdapter = new SimpleAdapter(getBaseContext(), listItem,
				R.layout.programs_indicator, new String[] { "programm_img",
						"programm_title", "programm_description" },
				new int[] { R.id.programs_img, R.id.programs_title,
						R.id.programs_description });

		mListView.setAdapter(programsAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Loader.videosLibrary.clearTaggedVideos();
				Loader.programmsExitStatus = 1;
				Loader.currentProgrammsTag = programs_titles[position];
				Loader.currentProgrammsTitle = programs_titles[position];

				Main.setText(programs_titles[position]);

				// The scroll position is saved before the list is replaced, so it can be restored
				// later.
				state = mListView.onSaveInstanceState();
				Intent intent = new Intent(v.getContext(),
						ProgramsListVideos.class);
				// Order matters here, because starting the child runs its onCreate, which sets
				// ProgramsListVideos.listView. The adapter line below relies on that.
				Programs.this.replaceContentView("ListVideos", intent);

				ProgramsListVideos.listView.setAdapter(new ListAdapter(
						Programs.this, Loader.videosLibrary
								.getVideosByTag(programs_titles[position])));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		state = mListView.onSaveInstanceState();
	}

	/**
	 * Starts the activity under the given id in this group and makes its decor view this group's
	 * whole content, replacing the program list.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager()
				.startActivity(id,
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}
}
