package ru.belmelia.belmelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.ui.Main;

/**
 * One grid cell per video: thumbnail and title. The list is copied, because callers clear the
 * library's shared tagged list right after building the adapter. A cell's position is the index
 * the screens pass on to VideoInterface.
 */
public class GridAdapter extends ArrayAdapter<Video> {

	public GridAdapter(Context context, List<Video> videos) {
		super(context, 0, new ArrayList<Video>(videos));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.grid_videos_indicator, parent, false);

		Video video = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.grid_videos_img);
		Main.imageLoader.displayImage(video.getThumbUrl(), image, Main.options);
		TextView title = (TextView) convertView.findViewById(R.id.grid_videos_title);
		title.setText(video.getTitle());
		return convertView;
	}
}
