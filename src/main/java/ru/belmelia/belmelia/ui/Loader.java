/*
 * Loads a channel's upload feed page by page, shows progress dots, then hands off to Main. A
 * background YoutubeTask parses each page into Video objects and appends them to the static videos
 * list. The task posts a code to loaderHandler, which runs on the main thread. RESULT_AGAIN
 * advances startIndex and starts the next page, -1 builds videosLibrary and opens Main, and 0
 * shows a retry dialog. The static fields hold the navigation state and the library that the grid
 * screens read and write. setFavoritesVideos syncs a list with the favourites stored in
 * preferences.
 */
package ru.belmelia.belmelia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.adapter.GridAdapter;
import ru.belmelia.belmelia.service.Library;
import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.util.Log;
import ru.belmelia.belmelia.util.StreamUtils;

public class Loader extends Activity {

	/**
	 * This is the handler code meaning the page had items, so another page is requested.
	 */
	private static final int RESULT_AGAIN = 4;

	public static Video currentVideo;
	public static int currentBestVideoPosition;
	public static int bestStatus = 1;
	public static int bestExitStatus = 1;
	public static int currentFavoritesVideoPosition;
	public static int favoritesStatus = 1;
	public static int favoritesExitStatus = 1;
	public static int currentThemesVideoPosition;
	public static int themesStatus = 2;
	public static int themesExitStatus = 2;
	public static int currentProgrammsVideoPosition;
	public static int programmsStatus = 2;
	public static int programmsExitStatus = 2;
	/**
	 * Each grid screen overwrites one slot with its tab state; the "best" grid writes 0 and the
	 * favourites grid writes 3.
	 */
	public static int[] arrScr = { 0, 2, 5, 8 };
	public static String currentActivity = "";
	public static String currentVideoTitle = "";
	public static Video currentBestVideo;
	public static String currentBestTag = "Лучшее";
	public static Video currentFavoritesVideo;
	public static Video currentThemesVideo;
	public static String currentProgrammsTag = "";
	public static String currentProgrammsTitle = "";
	public static Video currentProgrammsVideo;
	public static String currentThemesTag = "";
	public static String currentTab = "";
	public static String currentTopBarText = "";

	AlertDialog alert;
	AlertDialog.Builder builder;

	public static List<Video> favoriteVideos = new ArrayList<Video>();
	public static Library videosLibrary;

	/**
	 * This accumulates across every page and every retry; it is read only when the library is
	 * built.
	 */
	public static List<Video> videos = new ArrayList<Video>();

	public static GridAdapter currentBestAdapter;
	public static GridAdapter currentFavoritesAdapter;
	public static GridAdapter currentThemesAdapter;

	/**
	 * startIndex is the 1-based feed position of the next page and maxResults is the page size.
	 */
	public int startIndex;
	public int maxResults;

	public static String[] tags;
	public static String[] hashtags;
	public int progress = 0;
	public int dotsStep = 0;
	private TextView label;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loader);

		label = (TextView) findViewById(R.id.textView1);

		startIndex = 1;
		maxResults = 50;

		// The task starts before the dialog is built. That order is safe because the handler runs
		// on this main thread and cannot process code 0 until onCreate returns and alert is set.
		new YoutubeTask().execute();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("При загрузке данных произошла ошибка. Проверьте Ваше подключение к сети. Попробовать снова?");
		builder.setCancelable(false);
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Retries from the current startIndex, so items already added from that page come
				// back again. The id check below skips them.
				new YoutubeTask().execute();

			}
		});
		builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Ends the whole process rather than just this activity.
				System.exit(0);
			}
		});
		alert = builder.create();

	}

	/**
	 * Handler(Callback) binds to the looper of the thread creating the activity. So each code sent
	 * from doInBackground is handled on the main thread, where dialogs and startActivity are
	 * allowed.
	 */
	private final Handler loaderHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// This is the end of the feed: the last response had "data" but no "items".
			case -1:

				videosLibrary = new Library(videos);

				Log.d("Общее количество видео --- " + videosLibrary.getVideos().size() + " ---");
				Log.d("Из них избранных --- " + videosLibrary.getVideosByFavorite().size() + " ---");

				Intent intent = new Intent();
				intent.setClass(Loader.this, Main.class);
				startActivity(intent);
				// Removes the loader so Back from Main does not return to it.
				finish();
				break;

			// This code covers every failure path. If the window token is no longer valid, show()
			// throws and the prompt is quietly dropped.
			case 0:
				try {
					// Built on this activity, whose window gives show() its token.
					alert.show();
				} catch (WindowManager.BadTokenException e) {

				}
				break;

			case RESULT_AGAIN:

				// With a page size of 50, the requests use start-index 1, then 51, then 101, and
				// so on.
				startIndex = startIndex + maxResults;

				new YoutubeTask().execute();

				break;
			default:
				break;
			}
			return true;
		}

	});

	/**
	 * Brings tempList in line with the preferences for every video in videosLibrary: a title
	 * stored as "true" (any case) is added if absent, and any other value removes it. It needs
	 * videosLibrary to be built first. The list is changed in place and returned. For example,
	 * with A marked "true" and B unmarked, [B] becomes [A].
	 */
	public static List<Video> setFavoritesVideos(List<Video> tempList, SharedPreferences tempPrefs) {
		String tempFav = "";

		for (int i = 0; i < videosLibrary.getVideos().size(); i++) {
			tempFav = "";

			// Preferences are keyed by title, so videos sharing a title share one favourite flag.
			if (tempPrefs.contains(videosLibrary.getVideos().get(i).getTitle())) {
				tempFav = tempPrefs.getString(videosLibrary.getVideos().get(i).getTitle(), "");
			}

			if (tempFav.equalsIgnoreCase("true")) {
				if (tempList.isEmpty() == false) {

					// The contains check keeps repeated calls from adding a video twice.
					if (tempList.contains(videosLibrary.getVideos().get(i)) == false) {
						tempList.add(videosLibrary.getVideos().get(i));
					}
				} else {
					if (tempFav.equalsIgnoreCase("true")) {
						tempList.add(videosLibrary.getVideos().get(i));
					}
				}
			} else {
				// An empty list is left as is, since there is nothing to remove.
				if (tempList.isEmpty() == false) {
					tempList.remove(videosLibrary.getVideos().get(i));
				}
			}
		}

		return tempList;
	}

	private class YoutubeTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Fetches one page, adds its new videos, and posts exactly one code to loaderHandler:
		 * RESULT_AGAIN, -1 or 0.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// A new client is made for each page and shut down in the finally block.
			HttpClient client = new DefaultHttpClient();
			try {
				// get content from remote server
				HttpUriRequest request = new HttpGet(System.getProperty("gdata.url", "https://gdata.youtube.com") + "/feeds/api/users/ExampleChannel/uploads?v=2&alt=jsonc&start-index=" + startIndex + "&max-results=" + maxResults);

				HttpResponse response = client.execute(request);
				String stringResponse = StreamUtils.convertToString(response.getEntity().getContent());
				JSONObject json = new JSONObject(stringResponse);

				// A response without "data" counts as an error (code 0). "data" without "items"
				// ends paging.
				if (json.has("data")) {
					if (json.getJSONObject("data").has("items")) {
						JSONArray jsonArray = json.getJSONObject("data").getJSONArray("items");

						// The id comes first because it is the key used to detect duplicates
						// below.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String id = jsonObject.getString("id");
							String title = jsonObject.getString("title");
							
							// optString returns "" for an absent key, so a missing URL becomes an
							// empty string. getString throws for a missing "1", so "6" is taken.
							String flashVideoUrl = jsonObject.getJSONObject("content").optString("5");
							String rtspVideoUrl;
							try
							{
								rtspVideoUrl = jsonObject.getJSONObject("content").getString("1");
							}
							catch(JSONException e)
							{
								rtspVideoUrl = jsonObject.getJSONObject("content").optString("6");
							}
							
							String thumbUrl = jsonObject.getJSONObject("thumbnail").optString("sqDefault");
							String hqThumbUrl = jsonObject.getJSONObject("thumbnail").optString("hqDefault");
							String description = jsonObject.getString("description");

							Pattern p;
							Matcher m;

							// tags and hashtags are read as parallel arrays: a marker matching
							// hashtags[j] contributes tags[j].
							tags = getResources().getStringArray(R.array.tags);
							hashtags = getResources().getStringArray(R.array.hashtags);

							ArrayList<String> tagsArr = new ArrayList<String>();
							ArrayList<Integer> positions = new ArrayList<Integer>();

							// strip up to four "#tag_position" markers from the description,
							// collecting their tags and positions
							p = Pattern.compile("#[a-z]+_[0-9]+,");
							// Markers ending in a comma are consumed first, up to four of them.
							// Once none is left, one marker without a comma is tried, so at most
							// four markers are taken from each description.
							m = p.matcher(description);

							// The first digit run in a marker is its position. [a-z]+ holds no
							// digits, so "#abc_12," yields 12.
							Pattern number = Pattern.compile("[0-9]+");

							if (m.find()) {
								// replaceFirst removes the same first match that m found, because
								// both scan the same unchanged string.
								description = description.replaceFirst("#[a-z]+_[0-9]+,", "");
								for (int j = 0; j < hashtags.length; j++) {
									// The check uses contains, so one marker can match several
									// hashtags. Each match adds a tag and a position, keeping
									// tagsArr and positions equal in length.
									if (m.group(0).contains(hashtags[j])) {
										tagsArr.add(tags[j]);
										Matcher d = number.matcher(m.group(0));
										if (d.find()) {
											positions.add(Integer.parseInt(d.group(0)));
										}
									}
								}
								p = Pattern.compile("#[a-z]+_[0-9]+,");
								m = p.matcher(description);

								// This is the second comma-ended marker, searched in the
								// description after the first was removed.
								if (m.find()) {
									description = description.replaceFirst("#[a-z]+_[0-9]+,", "");
									for (int j = 0; j < hashtags.length; j++) {
										if (m.group(0).contains(hashtags[j])) {
											tagsArr.add(tags[j]);
											Matcher d = number.matcher(m.group(0));
											if (d.find()) {
												positions.add(Integer.parseInt(d.group(0)));
											}
										}
									}
									m = p.matcher(description);
									// This is the third comma-ended marker.
									if (m.find()) {
										description = description.replaceFirst("#[a-z]+_[0-9]+,", "");
										for (int j = 0; j < hashtags.length; j++) {
											if (m.group(0).contains(hashtags[j])) {
												tagsArr.add(tags[j]);
												Matcher d = number.matcher(m.group(0));
												if (d.find()) {
													positions.add(Integer.parseInt(d.group(0)));
												}
											}
										}
										p = Pattern.compile("#[a-z]+_[0-9]+,");
										m = p.matcher(description);
										// This is the fourth comma-ended marker. After it, no
										// marker without a comma is tried.
										if (m.find()) {
											description = description.replaceFirst("#[a-z]+_[0-9]+,", "");
											for (int j = 0; j < hashtags.length; j++) {
												if (m.group(0).contains(hashtags[j])) {
													tagsArr.add(tags[j]);
													Matcher d = number.matcher(m.group(0));
													if (d.find()) {
														positions.add(Integer.parseInt(d.group(0)));
													}
												}
											}
											m = p.matcher(description);
										} else {
											// No third comma-ended marker was found, so one
											// trailing marker without a comma may be taken. It can
											// be the third marker at most.
											p = Pattern.compile("#[a-z]+_[0-9]+");
											m = p.matcher(description);
											if (m.find()) {
												description = description.replaceFirst("#[a-z]+_[0-9]+", "");
												for (int j = 0; j < hashtags.length; j++) {
													if (m.group(0).contains(hashtags[j])) {
														tagsArr.add(tags[j]);
														Matcher d = number.matcher(m.group(0));
														if (d.find()) {
															positions.add(Integer.parseInt(d.group(0)));
														}
													}
												}
												m = p.matcher(description);
											}
										}
									} else {
										// No second comma-ended marker was found, so one marker
										// without a comma may be taken as the second.
										p = Pattern.compile("#[a-z]+_[0-9]+");
										m = p.matcher(description);
										if (m.find()) {
											description = description.replaceFirst("#[a-z]+_[0-9]+", "");
											for (int j = 0; j < hashtags.length; j++) {
												if (m.group(0).contains(hashtags[j])) {
													tagsArr.add(tags[j]);
													Matcher d = number.matcher(m.group(0));
													if (d.find()) {
														positions.add(Integer.parseInt(d.group(0)));
													}
												}
											}
											p = Pattern.compile("#[a-z]+_[0-9]+");
											m = p.matcher(description);
										}
									}
								} else {
									// Reached when no second comma-ended marker exists. The outer
									// chain keeps this branch from being entered.
									p = Pattern.compile("#[a-z]+_[0-9]+");
									m = p.matcher(description);
									if (m.find()) {
										description = description.replaceFirst("#[a-z]+_[0-9]+", "");
										for (int j = 0; j < hashtags.length; j++) {
											if (m.group(0).contains(hashtags[j])) {
												tagsArr.add(tags[j]);
												Matcher d = number.matcher(m.group(0));
												if (d.find()) {
													positions.add(Integer.parseInt(d.group(0)));
												}
											}
										}
										p = Pattern.compile("#[a-z]+_[0-9]+");
										m = p.matcher(description);
									}
								}
							} else {
								// The description has no comma-ended marker, so at most one marker
								// without a comma is taken.
								p = Pattern.compile("#[a-z]+_[0-9]+");
								m = p.matcher(description);
								if (m.find()) {
									description = description.replaceFirst("#[a-z]+_[0-9]+", "");
									for (int j = 0; j < hashtags.length; j++) {
										if (m.group(0).contains(hashtags[j])) {
											tagsArr.add(tags[j]);
											Matcher d = number.matcher(m.group(0));
											if (d.find()) {
												positions.add(Integer.parseInt(d.group(0)));
											}
										}
									}
									p = Pattern.compile("#[a-z]+_[0-9]+");
									m = p.matcher(description);
								}
							}

							// getInt throws JSONException if "duration" is missing. That sends
							// code 0 and drops the rest of the page, but keeps the items already
							// added.
							int duration = jsonObject.getInt("duration");

							// Here the flag must equal "true" exactly, while setFavoritesVideos
							// ignores case.
							SharedPreferences favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
							String tempFav = "";

							if (favorite.contains(title)) {
								tempFav = favorite.getString(title, "");
							}
							if (tempFav.equals("true")) {

								boolean add = true;

								// Both branches skip an id already in videos. This matters after a
								// retry re-fetches a page that was partly read.
								for (int k = 0; k < videos.size(); k++) {
									if (videos.get(k).getId().equals(id)) {
										add = false;
									}
								}

								if (add == true) {
									// The last argument is the favourite flag as a string; it is
									// the only difference from the other branch.
									videos.add(new Video(id, title, thumbUrl, hqThumbUrl, description, duration, flashVideoUrl, rtspVideoUrl, tagsArr, positions, "true"));
									Log.d("VIDEO_ADDED = " + title);
								}
							} else {

								boolean add = true;

								for (int k = 0; k < videos.size(); k++) {
									if (videos.get(k).getId().equals(id)) {
										add = false;
									}
								}

								if (add == true) {
									videos.add(new Video(id, title, thumbUrl, hqThumbUrl, description, duration, flashVideoUrl, rtspVideoUrl, tagsArr, positions, "false"));
									Log.d("VIDEO_ADDED = " + title);
								}
							}
							// The count keeps growing across pages, so the dot animation continues
							// from page to page.
							progress++;
							publishProgress(progress);

						}
						// This is posted after any page that has an "items" array, even an empty
						// one. Paging stops only when a response lacks "items".
						loaderHandler.sendEmptyMessage(RESULT_AGAIN);
					} else {
						loaderHandler.sendEmptyMessage(-1);
					}

				} else {
					loaderHandler.sendEmptyMessage(0);
				}

			} catch (ClientProtocolException e) {
				loaderHandler.sendEmptyMessage(0);
				Log.e("Feck", e);
			} catch (IOException e) {
				loaderHandler.sendEmptyMessage(0);
				Log.e("Feck", e);
			} catch (JSONException e) {
				loaderHandler.sendEmptyMessage(0);
				Log.e("Feck", e);
			} finally {
				// Runs on every path, including after the result code has been posted.
				client.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Every 30th video advances the label through 1 to 6 dots and wraps around. Video 30
			// shows ".", video 180 shows "......" and video 210 shows "." again.
			if (values[0] % 30 == 0) {
				switch (dotsStep) {
				case 0:
					label.setText(".");
					dotsStep = 1;
					break;
				case 1:
					label.setText("..");
					dotsStep = 2;
					break;
				case 2:
					label.setText("...");
					dotsStep = 3;
					break;
				case 3:
					label.setText("....");
					dotsStep = 4;
					break;
				case 4:
					label.setText(".....");
					dotsStep = 5;
					break;
				case 5:
					label.setText("......");
					dotsStep = 0;
					break;
				}
			}
		}
	}
}
