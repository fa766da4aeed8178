package ru.belmelia.belmelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class ListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Video> mVideos;

	public ListAdapter(Context context, List<Video> videos) {
		mInflater = LayoutInflater.from(context);
		mVideos = new ArrayList<Video>(videos);
	}

	public int getCount() {
		return mVideos.size();
	}

	public Object getItem(int position) {
		return mVideos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.list_videos_indicator, parent, false);

		Video video = mVideos.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.list_videos_img);
		Main.imageLoader.displayImage(video.getThumbUrl(), image, Main.options);
		TextView title = (TextView) convertView.findViewById(R.id.list_videos_title);
		title.setText(video.getTitle());
		TextView description = (TextView) convertView.findViewById(R.id.list_videos_description);
		description.setText(video.getDescription().trim());
		return convertView;
	}
}
