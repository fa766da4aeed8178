/*
 * Serializable value object for one video, filled only through its constructor and read through
 * getters. It holds text fields, thumbnail and stream URLs, a duration and a favorite flag kept as
 * a string, which Library compares with "true". The tags list and the positions list run in
 * parallel: Library takes the position at the same index as a matching tag. Both lists are stored
 * as given and returned by reference, so changes made through a getter reach this object.
 */
package ru.belmelia.belmelia.service;

import java.io.Serializable;
import java.util.ArrayList;

public class Video implements Serializable  {
	
	private static final long serialVersionUID = 2263524772093577605L;
	private String title;
	private String rtspVideo;
	private String flashVideo;
	private String id;
	private String url;
	private String thumbUrl;
	private String hqThumbUrl;
	private String description;
	private int duration;
	private String favorite;
	private ArrayList<String> tags;
	private ArrayList<Integer> positions;
	
	public Video(	String id, 
					String title, 
					String thumbUrl, 
					String hqThumbUrl, 
					String description,
					int duration, 
					String flashVideo, 
					String rtspVideo, 
					ArrayList<String> tags, 
					ArrayList<Integer> positions,
					String favorite) {
		this.id = id;
		this.title = title;
		this.thumbUrl = thumbUrl;
		this.hqThumbUrl = hqThumbUrl;
		this.description = description;
		this.duration = duration;
		this.flashVideo = flashVideo;
		this.rtspVideo = rtspVideo;
		this.positions = positions; 
		this.tags = tags;
		this.favorite = favorite;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getHqThumbUrl() {
		return hqThumbUrl;
	}

	public String getDescription() {
		return description;
	}
	
	public int getDuration() {
		return duration;
	}

	public String getRtspVideo() {
		return rtspVideo;
	}

	public String getFlashVideo() {
		return flashVideo;
	}

	public ArrayList<Integer> getPositions() {
		return positions;
	}
	
	public ArrayList<String> getTags() {
		return tags;
	}
	
	public String getFavorite() {
		return favorite;
	}

}
