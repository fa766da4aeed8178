/*
 * Shows the details of one video chosen through the shared static state in Loader, and lets the
 * user play it or mark it as a favorite. onCreate picks the current video by tab and fills the
 * title, description, duration and preview. It then starts a background request whose result
 * replaces the cached description once tag markers are stripped. Favorites are kept in the
 * "Favorites" preferences as title → "true" entries, and each toggle also updates
 * Loader.favoriteVideos. onCreate, onPause and onResume all set the star icon from that stored
 * flag.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.service.ImageLoader;
import ru.belmelia.belmelia.service.Library;
import ru.belmelia.belmelia.service.SwitchActivityManager;
import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.util.Log;
import ru.belmelia.belmelia.util.StreamUtils;

public class VideoInterface extends ActivityGroup {
    
	private TextView description;
	private TextView duration;
	private RelativeLayout dark;
	private Button button;
	private ImageLoader videoPreview;
	private ImageView favoriteButton;
	/**
	 * Static, so it holds the preferences handle from the most recent onCreate. The later methods
	 * use their own local handles instead.
	 */
	public static SharedPreferences favorite;
	/**
	 * Scratch list filled from the favorites preferences. It is cleared at the start of every
	 * onCreate.
	 */
	public static List<Video> favV = new ArrayList<Video>();
	/**
	 * Library built from favV, used only when the favorites tab is current.
	 */
	public static Library lFavV;
	   	 	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_interface);
        
        // Empties the shared list before Loader.setFavoritesVideos is given it below.
        favV.clear();
        
        favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
        
        Log.d(Loader.currentTab);

        // Must be set before the branches below, because each passes it to
        // SwitchActivityManager.getCurrentTabActivityState.
        Loader.currentActivity = "Видео-Интерфейс";
        
        // At most one of these four branches runs. Each takes the video at its tab's saved
        // position in its tag list and stores it both as currentVideo and as the tab's own video.
        // It then resets that tab's status to 0 and saves the activity state in arrScr slot 0 to
        // 3. If no tab name matches, currentVideo keeps its earlier value. An out-of-range
        // position makes get throw.
        if (Loader.currentTab.equals("Лучшее")) {
        	Loader.currentVideo = Loader.videosLibrary.getVideosByTag(Loader.currentBestTag).get(Loader.currentBestVideoPosition);
        	Loader.currentBestVideo = Loader.videosLibrary.getVideosByTag(Loader.currentBestTag).get(Loader.currentBestVideoPosition);
        	Loader.bestStatus = 0;
        	Loader.arrScr[0] = SwitchActivityManager.getCurrentTabActivityState(Loader.currentTab, Loader.currentActivity);
        }
        if (Loader.currentTab.equals("Программы")) {
        	Loader.currentVideo = Loader.videosLibrary.getVideosByTag(Loader.currentProgrammsTag).get(Loader.currentProgrammsVideoPosition);
        	Loader.currentProgrammsVideo = Loader.videosLibrary.getVideosByTag(Loader.currentProgrammsTag).get(Loader.currentProgrammsVideoPosition);
        	Loader.programmsStatus = 0;
        	Loader.arrScr[1] = SwitchActivityManager.getCurrentTabActivityState(Loader.currentTab, Loader.currentActivity);
        }
        if (Loader.currentTab.equals("Тематика")) {
        	Log.d(Loader.currentBestTag);
        	Log.d("themesStatus == "+Loader.themesExitStatus);
        	Loader.currentVideo = Loader.videosLibrary.getVideosByTag(Loader.currentThemesTag).get(Loader.currentThemesVideoPosition);
        	Loader.currentThemesVideo = Loader.videosLibrary.getVideosByTag(Loader.currentThemesTag).get(Loader.currentThemesVideoPosition);
        	Loader.themesStatus = 0;
        	Loader.arrScr[2] = SwitchActivityManager.getCurrentTabActivityState(Loader.currentTab, Loader.currentActivity);
        }
        // The favorites tab indexes into a list rebuilt from preferences, not into videosLibrary.
        if (Loader.currentTab.equals("Избранное")) {
        	lFavV = new Library(Loader.setFavoritesVideos(favV, favorite));
        	Loader.currentVideo = lFavV.getVideos().get(Loader.currentFavoritesVideoPosition);
        	Loader.currentFavoritesVideo = lFavV.getVideos().get(Loader.currentFavoritesVideoPosition);
        	Loader.favoritesStatus = 0;
        	Loader.arrScr[3] = SwitchActivityManager.getCurrentTabActivityState(Loader.currentTab, Loader.currentActivity);
        }
        
        Main.setText(Loader.currentVideo.getTitle());
        
        description = (TextView) findViewById(R.id.video_description);
        description.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        // The network call runs off the UI thread; onPostExecute runs back on it, where setting
        // the TextView is allowed. The cached description is set right after execute, so the
        // fetched one overwrites it only when it arrives.
        new AsyncTask<Void, Void, JSONObject>() {
            
        	@Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject response = null;
                HttpClient client = new DefaultHttpClient();
                // The host comes from the gdata.url system property, or the public default when
                // that is unset. The video id forms the path, and the query asks for the jsonc
                // form.
                HttpUriRequest request = new HttpGet(System.getProperty("gdata.url", "http://gdata.youtube.com") + "/feeds/api/videos/" + Loader.currentVideo.getId() + "?v=2&alt=jsonc");
                try {
                    HttpResponse serverResponse = client.execute(request);
                    // Any status other than 200 leaves response null. Every caught exception also
                    // leaves it null after printing the trace.
                    if (serverResponse.getStatusLine().getStatusCode() == 200) {
                        String json = StreamUtils.convertToString(serverResponse.getEntity().getContent());
                        response = new JSONObject(json);
                        
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure, so the client's connections are released
                    // either way.
                    client.getConnectionManager().shutdown();
                }
                return response;
            }
            
            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                try {
	                // A null result keeps the cached description that is already shown.
	                if (result != null) {
	                	// A missing "data" object or "description" field throws JSONException,
	                	// which is caught below and leaves the text unchanged.
	                	String tempDes = result.getJSONObject("data").getString("description");
	                	// Strips at most four "#letters_digits" tags, each with the comma that
	                	// follows it. Example: "#a_1,#b_2,#c_3 text" loses "#a_1," and
	                	// then "#b_2,", finds no "tag," left, takes the bare-tag branch and drops
	                	// "#c_3", which leaves " text".
	                	Pattern p = Pattern.compile("#[a-z]+_[0-9]+,");
	                	Matcher m = p.matcher(tempDes);	                	
	                	// The tag pattern matches only lowercase letters before the underscore, so
	                	// "#Ab_1," is left in place.
	                	if (m.find()) {
	                		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+,", "");
	                		p = Pattern.compile("#[a-z]+_[0-9]+,");
		                	m = p.matcher(tempDes);
	                		if (m.find()) {
		                		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+,", "");
		                		p = Pattern.compile("#[a-z]+_[0-9]+,");
			                	m = p.matcher(tempDes);
			                	if (m.find()) {
			                		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+,", "");
			                		p = Pattern.compile("#[a-z]+_[0-9]+,");
			                		m = p.matcher(tempDes);
			                		if (m.find()) {
			                			tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+,", "");
			                			p = Pattern.compile("#[a-z]+_[0-9]+,");
			                			m = p.matcher(tempDes);
			                		} else {
			                			tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+", "");
			                		}
			                	} else {
		                			p = Pattern.compile("#[a-z]+_[0-9]+");
		                			m = p.matcher(tempDes);
		                			if (m.find()) {
	    		                		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+", "");
	    		                		p = Pattern.compile("#[a-z]+_[0-9]+");
		    		                	m = p.matcher(tempDes);
		                			}
		                		}
	                		} else {
	                			p = Pattern.compile("#[a-z]+_[0-9]+");
	                			m = p.matcher(tempDes);
	                			if (m.find()) {
	                        		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+", "");
	                        		p = Pattern.compile("#[a-z]+_[0-9]+");
	                                m = p.matcher(tempDes);
	                			}
	                		}
	                	} else {
                			p = Pattern.compile("#[a-z]+_[0-9]+");
                			m = p.matcher(tempDes);
                			if (m.find()) {
                        		tempDes = tempDes.replaceFirst("#[a-z]+_[0-9]+", "");
                        		p = Pattern.compile("#[a-z]+_[0-9]+");
                                m = p.matcher(tempDes);
                			}
                		}
	                	
	    		        // Trims, drops the first two newlines, then trims again. For example,
	    		        // "\nA\nB\nC" trims to "A\nB\nC", then becomes "AB\nC" and finally "ABC".
	    		        // The joined lines get no space between them.
	    		        description.setText(tempDes.trim().replaceFirst("\\n", "").replaceFirst("\\n", "").trim());

	                }
                } catch (JSONException e) {
                	e.printStackTrace();
                }
            }
        	
        }.execute();
        
        // Same normalisation as the fetched text. This cached version is what shows until the
        // request finishes, or for good if it fails.
        description.setText(Loader.currentVideo.getDescription().trim().replaceFirst("\\n", "").replaceFirst("\\n", "").trim());
        duration = (TextView) findViewById(R.id.video_duration);
        // Splits the duration in seconds into h:m:s without zero padding, after a leading space.
        // For example, 3725 gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so " 1:2:5".
        duration.setText(" "+Loader.currentVideo.getDuration()/60/60 + ":" + (Loader.currentVideo.getDuration()/60)%60 + ":" + Loader.currentVideo.getDuration()%60);

        dark = (RelativeLayout) findViewById(R.id.video_preview_dark);
        button = (Button) findViewById(R.id.video_preview_button);
        videoPreview = (ImageLoader) findViewById(R.id.video_preview);
        videoPreview.setImageBitmap(getBaseContext(), Loader.currentVideo.getHqThumbUrl());
        
        button.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Press shows the dark overlay at alpha 100 of 255. Release hides it and opens the
				// video. Any other action, such as a move or cancel, only hides it. Returning
				// false leaves the event unconsumed, so the Button's own handling still runs.
				switch (event.getAction()) {
				
					case MotionEvent.ACTION_DOWN:
						dark.setVisibility(View.VISIBLE);
						dark.getBackground().setAlpha(100);
						break;
					case MotionEvent.ACTION_UP:
						dark.setVisibility(View.GONE);
						try {
							// Asks for whatever app handles the vnd.youtube scheme, passing the id
							// in the URI and as the VIDEO_ID extra. If none is installed,
							// Main.dialog is shown instead.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + Loader.currentVideo.getId()));
							intent.putExtra("VIDEO_ID", Loader.currentVideo.getId());
							startActivity(intent);
					    } catch (ActivityNotFoundException e) {
					    	Main.dialog.show();
					    }
						break;
					default:
						dark.setVisibility(View.GONE);
						break;
				}
				return false;
			}
		});
        
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        // This local handle shadows the static field of the same name.
        SharedPreferences favorite = getSharedPreferences("Favorites", MODE_PRIVATE);

    	String tempFav = "";
    	if (favorite.contains(Loader.currentVideo.getTitle())) {
			tempFav = favorite.getString(Loader.currentVideo.getTitle(), "");
    	}
    	// An absent key leaves tempFav empty, which shows the empty star.
    	if (tempFav.equalsIgnoreCase("true")) {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_selected));
    	} else {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_empty));
    	}
                
        favoriteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle reads the stored flag, not the icon. A stored "true" removes the key
				// and drops the video from Loader.favoriteVideos. Anything else stores "true" and
				// adds it. Because entries are keyed by title, videos with the same title share
				// one flag.
				SharedPreferences favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
				SharedPreferences.Editor e = favorite.edit();

		    	String tempCFav = "";
		    	if (favorite.contains(Loader.currentVideo.getTitle())) {
		    		tempCFav = favorite.getString(Loader.currentVideo.getTitle(), "");
		    		Log.d(Loader.currentVideo.getTitle());
		    		Log.d(tempCFav);
		    	}
		    	if (tempCFav.equals("true")) {
		    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_empty));
		    		Loader.favoriteVideos.remove(Loader.currentVideo);
		    		e.remove(Loader.currentVideo.getTitle());
		    	} else {
		    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_selected));
		    		Loader.favoriteVideos.add(Loader.currentVideo);
		    		e.putString(Loader.currentVideo.getTitle(), "true");
		    	}
		    	
		    	// commit writes the edit synchronously. Without it, neither the put nor the remove
		    	// would be saved.
		    	e.commit();
			}
		});
        
    }
    
    @Override
    public void onPause() {
	    super.onPause();
        // Re-reads the stored flag for the current video and resets the star icon, repeating the
        // steps from onCreate.
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        SharedPreferences favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
    	String tempFav = "";
    	if (favorite.contains(Loader.currentVideo.getTitle())) {
			tempFav = favorite.getString(Loader.currentVideo.getTitle(), "");
    	}
    	if (tempFav.equalsIgnoreCase("true")) {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_selected));
    	} else {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_empty));
    	}
	}
    
    @Override
    public void onResume() {
	    super.onResume();
        // Same refresh as onPause. It uses Loader.currentVideo, which another screen may have
        // changed in the meantime.
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        SharedPreferences favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
    	String tempFav = "";
    	if (favorite.contains(Loader.currentVideo.getTitle())) {
			tempFav = favorite.getString(Loader.currentVideo.getTitle(), "");
    	}
    	if (tempFav.equalsIgnoreCase("true")) {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_selected));
    	} else {
    		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_empty));
    	}
	}
}
