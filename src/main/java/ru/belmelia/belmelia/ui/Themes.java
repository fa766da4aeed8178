/*
 * Shows the fixed theme catalogue as a grid of six icons. A tap swaps this group's content to
 * ThemesGridVideos, filled with the videos tagged with the chosen theme. mTags and mThumbIds are
 * parallel arrays indexed by grid position. The exit status written to Loader drives
 * SwitchActivity's Back handling: it is 2 while this list is shown and 1 once a theme is open.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.adapter.GridAdapter;
import ru.belmelia.belmelia.service.SwitchActivityManager;

public class Themes extends ActivityGroup {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.themes);

		// The activity name is mapped to a screen code for slot 2, so SwitchActivity rebuilds this
		// list on the next resume.
		Loader.currentActivity = "Список-Тематика";
		Loader.arrScr[2] = SwitchActivityManager.getCurrentTabActivityState(
				Loader.currentTab, Loader.currentActivity);

		// Status 2 makes the next Back from this list go to the vote-and-exit branch.
		Loader.themesExitStatus = 2;

		GridView gridview = (GridView) findViewById(R.id.grid_themes);
		gridview.setAdapter(new ThemesAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Loader.videosLibrary.clearTaggedVideos();
				// position indexes mTags directly, so each tag must sit at the same index as its
				// icon in mThumbIds.
				Loader.currentThemesTag = mTags[position];
				Loader.themesExitStatus = 1;
				Main.setText(mTags[position]);
				Intent activityIntent = new Intent(v.getContext(),
						ThemesGridVideos.class);
				replaceContentView("GridVideos", activityIntent);
				// ThemesGridVideos assigns its static gridView in its onCreate, so the grid is
				// used only after replaceContentView has started that child.
				ThemesGridVideos.gridView.setAdapter(new GridAdapter(
						Themes.this,
						Loader.videosLibrary.getVideosByTag(mTags[position])));
			}
		});
	}

	/**
	 * Instance initialisers run at construction, before onCreate, so both arrays are ready for the
	 * adapter and click handler even though they are declared below.
	 */
	private String[] mTags = { "Продвижение сайтов", "Контекстная реклама",
			"Создание сайтов", "Электронная коммерция",
			"Маркетинг в соцсетях", "Заработок в интернете" };

	private Integer[] mThumbIds = { R.drawable.icon1, R.drawable.icon2,
			R.drawable.icon3, R.drawable.icon4, R.drawable.icon5,
			R.drawable.icon6 };

	/**
	 * The item count comes from mThumbIds, so mTags needs at least as many entries for every
	 * tappable position to have a tag.
	 */
	public class ThemesAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ThemesAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mThumbIds.length;
		}

		public Object getItem(int position) {
			return mThumbIds[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as is; only a null convertView inflates a new one, with no
			// parent passed.
			if (convertView == null)
				convertView = mInflater.inflate(
						R.layout.grid_themes_indicator, null);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.themes_image);
			imageView.setImageResource(mThumbIds[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			return convertView;

		}
	}

	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager().startActivity(id,
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}

}
