/*
 * Fills a ListView with rows for a copied list of videos: getView reuses the recycled row when the
 * list passes one and otherwise inflates list_videos_indicator. It then sets the thumbnail through
 * the image loader and options that Main holds in static fields, then the title and the trimmed
 * description.
 */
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
 * One list row per video: thumbnail, title and description. The list is copied, as in
 * GridAdapter.
 */
public class ListAdapter extends ArrayAdapter<Video> {

	public ListAdapter(Context context, List<Video> videos) {
		// Resource id 0 is never inflated, because getView builds every row itself.
		super(context, 0, new ArrayList<Video>(videos));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds this layout, so only its contents are set below.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.list_videos_indicator, parent, false);

		Video video = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.list_videos_img);
		Main.imageLoader.displayImage(video.getThumbUrl(), image, Main.options);
		TextView title = (TextView) convertView.findViewById(R.id.list_videos_title);
		title.setText(video.getTitle());
		TextView description = (TextView) convertView.findViewById(R.id.list_videos_description);
		description.setText(video.getDescription().trim());
		return convertView;
	}
}
