/*
 * Holds the full video list and builds filtered views of it into member lists that are reused, so
 * each getter returns the same list object that later calls refill or clear. The tag filter pairs
 * each match with the position stored at the same index in the video's positions, then sorts the
 * matches by that position and reverses them. The favorite filter appends videos whose flag string
 * equals "true".
 */
package ru.belmelia.belmelia.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.belmelia.belmelia.util.Log;

public class Library implements Serializable {
	
	private static final long serialVersionUID = 2555725002057074225L;
	private List<Video> videos;
	private List<Video> videosByTag = new ArrayList<Video>();
	private List<Video> videosByFavorite = new ArrayList<Video>();
	
	public Library (List<Video> videos) {
		this.videos = videos;
	}
	
	public List<Video> getVideos () {
		return videos;
	}
	
	/**
	 * Positions [3, 1, 2] sort to 1, 2, 3 and are then reversed, so the videos come out in
	 * position order 3, 2, 1. A video carrying the tag twice appears twice. Each video's positions
	 * list must be at least as long as its tags list.
	 */
	public List<Video> getVideosByTag (String tag) {
		Log.d(tag);
		videosByTag.clear();
		ArrayList<Integer> posArr = new ArrayList<Integer>();
		
	    for(int i=0; i<videos.size(); i++) {
	    	Video video = videos.get(i);
	    	for(int j=0; j<video.getTags().size(); j++) {
	
		        if(video.getTags().get(j).equals(tag)) {
		        	posArr.add(video.getPositions().get(j));
		        	videosByTag.add(video);
		        }
	    	}
	    }
	    
	    int[] POSITIONS = new int[videosByTag.size()];
	    for (int i = 0; i < videosByTag.size(); i++) {
	    	POSITIONS[i] = posArr.get(i);
		}
	    
	    Video[] VIDEOSBYTAG = new Video[videosByTag.size()];
	    for (int i = 0; i < videosByTag.size(); i++) {
	    	VIDEOSBYTAG[i] = videosByTag.get(i);
		}
	    
	    // Bubble sort by position, keeping videos aligned with their positions
	    for (int out = POSITIONS.length-1; out >= 1; out--) {
	        // Stays true when a pass swaps nothing; the array is then sorted and the loop stops
	        // early.
	        boolean b = true;
			for (int in = 0; in < out; in++)
	            if (POSITIONS[in] > POSITIONS[in+1]) {
	            	int tmp1 = POSITIONS[in];
	            	Video tmp2 = VIDEOSBYTAG[in];
	            	POSITIONS[in] = POSITIONS[in+1];
	            	VIDEOSBYTAG[in] = VIDEOSBYTAG[in+1];
	            	POSITIONS[in+1] = tmp1;
	            	VIDEOSBYTAG[in+1] = tmp2;
	            	b = false;
	            }
	        if (b) break;
	    }
	    videosByTag.clear();
	    Video backv[] = new Video[VIDEOSBYTAG.length];
	    for (int i = 0; i < VIDEOSBYTAG.length; i++) {
			backv[i] = VIDEOSBYTAG[(VIDEOSBYTAG.length-i)-1];
		}
	    for (int i = 0; i < backv.length; i++) {
			videosByTag.add(backv[i]);
		}
		
		return videosByTag;
	}
		
	public List<Video> clearTaggedVideos() {
		videosByTag.clear();
		return videosByTag;
	}
	
	/**
	 * Appends without clearing first, so clearFavoritesVideos is what empties the list between
	 * calls.
	 */
	public List<Video> getVideosByFavorite () {
		 
		for(int j=0; j<videos.size(); j++) {
			Video fVideo = videos.get(j);
	        if(fVideo.getFavorite().equals("true")) {
	        	videosByFavorite.add(fVideo);
	        }
		}
		return videosByFavorite;
	}
	
	public List<Video> clearFavoritesVideos() {
		videosByFavorite.clear();
		return videosByFavorite;
	}
	
}
