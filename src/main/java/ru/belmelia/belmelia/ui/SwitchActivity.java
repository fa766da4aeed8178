/*
 * Hosts one tab's screens as child activities and swaps which child fills the window. On each
 * resume it reads shared Loader fields (the current tab name and that tab's screen code in arrScr)
 * and rebuilds the matching child, reattaching its adapter and saved scroll state. The Back key
 * walks that tab's exit status up one screen at a time. At the tab's top level Back goes through
 * pleaseVote, which shows a rate-the-app dialog and ends the process only once the "please_vote"
 * flag in the "Vote" preferences has been turned off.
 */
package ru.belmelia.belmelia.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import ru.belmelia.belmelia.adapter.GridAdapter;
import ru.belmelia.belmelia.adapter.ListAdapter;
import ru.belmelia.belmelia.service.Library;

public class SwitchActivity extends ActivityGroup {

	/**
	 * Posts task on the main thread. onResume and onPause add and remove it, so at most one switch
	 * is pending and none runs while paused.
	 */
	private final Handler handler = new Handler();
	/**
	 * Built once in onCreate and only shown by pleaseVote, so onCreate must have run before any
	 * Back handling reaches the vote branch.
	 */
	private AlertDialog vote;
	private final Runnable task = new Runnable() {
		public void run() {
			switchActivity();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Если Вам понравилось наше приложение, не забудьте оценить его.")
				.setCancelable(false)
				.setPositiveButton("Перейти в маркет",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Tries the store app first. FLAG_ACTIVITY_NO_HISTORY keeps the
								// store screen out of the back stack once the user leaves it.
								Intent appMarketIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=ru.belmelia.belmelia"));
								appMarketIntent
										.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
												| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								try {
									startActivity(appMarketIntent);
									SharedPreferences sprefs = getApplicationContext()
											.getSharedPreferences("Vote", MODE_PRIVATE);
									SharedPreferences.Editor edit = sprefs
											.edit();
									// Same flag update as in the other two listeners: an existing
									// true becomes false, a missing key is written as true, and an
									// existing false is left alone. pleaseVote always writes the
									// key before showing the dialog, so a button press here turns
									// it off and the next top-level Back exits.
									if (sprefs.contains("please_vote")) {
										if (sprefs.getBoolean("please_vote",
												true)) {
											edit.putBoolean("please_vote", false);
											edit.commit();
										}
									} else {
										edit.putBoolean("please_vote", true);
										edit.commit();
									}
								} catch (ActivityNotFoundException e) {
									// Reached when no app handles the market scheme; the same
									// product page is opened over https instead.
									Intent in = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=ru.belmelia.belmelia"));
									startActivity(in);
									SharedPreferences sprefs = getApplicationContext()
											.getSharedPreferences("Vote", MODE_PRIVATE);
									SharedPreferences.Editor edit = sprefs
											.edit();
									if (sprefs.contains("please_vote")) {
										if (sprefs.getBoolean("please_vote",
												true)) {
											edit.putBoolean("please_vote", false);
											edit.commit();
										}
									} else {
										edit.putBoolean("please_vote", true);
										edit.commit();
									}
								}
							}
						}).setNegativeButton("Не сейчас",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences sprefs = getApplicationContext().getSharedPreferences(
										"Vote", MODE_PRIVATE);
								SharedPreferences.Editor edit = sprefs.edit();
								if (sprefs.contains("please_vote")) {
									if (sprefs.getBoolean("please_vote",
											true)) {
										edit.putBoolean("please_vote", false);
										edit.commit();
									}
								} else {
									edit.putBoolean("please_vote", true);
									edit.commit();
								}
								// Ends the whole process right after the flag is saved, so this
								// button quits the app rather than only closing the dialog.
								System.exit(0);
							}
						});
		vote = builder.create();
	}

	protected void onResume() {
		super.onResume();
		// Removing first keeps repeated resumes from queuing a second switch. The zero delay still
		// defers switchActivity to a later pass of the message loop, after onResume returns.
		handler.removeCallbacks(task);
		handler.postDelayed(task, 0);
	}

	protected void onPause() {
		handler.removeCallbacks(task);
		super.onPause();
	}

	/**
	 * Starts the child registered under id through the local activity manager and makes that
	 * child's decor view this group's whole content. The id is the key the manager tracks children
	 * by.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		View view = getLocalActivityManager().startActivity(id,
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		this.setContentView(view);
	}

	/**
	 * Rebuilds the screen recorded for the current tab. Each tab owns one arrScr slot (0 best, 1
	 * programs, 2 themes, 3 favorites) and the codes do not overlap. For example, currentTab
	 * "Тематика" with arrScr[2] == 5 shows Themes, 6 shows ThemesGridVideos and 7 shows
	 * VideoInterface. A tab name or code not matched here leaves the content as it is.
	 */
	public void switchActivity() {
		if (Loader.currentTab.equals("Лучшее")) {
			if (Loader.arrScr[0] == 0) {
				Intent activityIntent = new Intent(getBaseContext(),
						BestGridVideos.class);
				replaceContentView("BestGridVideos", activityIntent);
				// The child's static grid view is touched only after replaceContentView has
				// started the child. A fresh adapter for the current tag is built and stored in
				// Loader.
				Loader.currentBestAdapter = new GridAdapter(this,
						Loader.videosLibrary
								.getVideosByTag(Loader.currentBestTag));
				BestGridVideos.gridView.setAdapter(Loader.currentBestAdapter);
				// Restores the scroll position saved when the user last left the grid; null means
				// nothing has been saved yet.
				if (BestGridVideos.state != null)
					BestGridVideos.gridView
							.onRestoreInstanceState(BestGridVideos.state);
			}
			if (Loader.arrScr[0] == 1) {
				Intent activityIntent = new Intent(getBaseContext(),
						VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);
			}
		}
		if (Loader.currentTab.equals("Программы")) {
			if (Loader.arrScr[1] == 2) {
				Intent activityIntent = new Intent(getBaseContext(),
						Programs.class);
				replaceContentView("Programs", activityIntent);
				if (Programs.state != null)
					Programs.mListView.onRestoreInstanceState(Programs.state);
			}
			if (Loader.arrScr[1] == 3) {
				Intent activityIntent = new Intent(getBaseContext(),
						ProgramsListVideos.class);
				replaceContentView("ProgramsListVideos", activityIntent);
				ProgramsListVideos.listView
						.setAdapter(new ListAdapter(this, Loader.videosLibrary
								.getVideosByTag(Loader.currentProgrammsTag)));
				if (ProgramsListVideos.state != null)
					ProgramsListVideos.listView
							.onRestoreInstanceState(ProgramsListVideos.state);
			}
			if (Loader.arrScr[1] == 4) {
				Intent activityIntent = new Intent(getBaseContext(),
						VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);
			}
		}
		if (Loader.currentTab.equals("Тематика")) {
			if (Loader.arrScr[2] == 5) {
				Intent activityIntent = new Intent(getBaseContext(),
						Themes.class);
				replaceContentView("Themes", activityIntent);
			}
			if (Loader.arrScr[2] == 6) {
				Intent activityIntent = new Intent(getBaseContext(),
						ThemesGridVideos.class);
				replaceContentView("ThemesGridVideos", activityIntent);
				Loader.currentThemesAdapter = new GridAdapter(this,
						Loader.videosLibrary
								.getVideosByTag(Loader.currentThemesTag));
				ThemesGridVideos.gridView
						.setAdapter(Loader.currentThemesAdapter);
				if (ThemesGridVideos.state != null)
					ThemesGridVideos.gridView
							.onRestoreInstanceState(ThemesGridVideos.state);
			}
			if (Loader.arrScr[2] == 7) {
				Intent activityIntent = new Intent(getBaseContext(),
						VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);
			}
		}
		if (Loader.currentTab.equals("Избранное")) {
			if (Loader.arrScr[3] == 8) {
				Intent activityIntent = new Intent(getBaseContext(),
						FavoritesGridVideos.class);
				replaceContentView("FavoritesGridVideos", activityIntent);

				// The favorites library is rebuilt from Main.favV and Main.favorite on every
				// switch rather than reused.
				Main.lFavV = new Library(Loader.setFavoritesVideos(
						Main.favV, Main.favorite));
				Loader.currentFavoritesAdapter = new GridAdapter(this,
						Main.lFavV.getVideos());
				FavoritesGridVideos.gridView
						.setAdapter(Loader.currentFavoritesAdapter);
				if (FavoritesGridVideos.state != null)
					FavoritesGridVideos.gridView
							.onRestoreInstanceState(FavoritesGridVideos.state);
			}
			if (Loader.arrScr[3] == 9) {
				Intent activityIntent = new Intent(getBaseContext(),
						VideoInterface.class);
				replaceContentView("VideoInterface", activityIntent);
			}
		}
	}
	
	/**
	 * Returns true only when "please_vote" exists and is false, which lets the caller exit. Trace:
	 * on the first call the key is missing, so it is written as true, the dialog shows and false
	 * is returned. A dialog button then flips it to false, and the next call returns true without
	 * showing the dialog. While the key stays true, every call shows the dialog again.
	 */
	public boolean pleaseVote() {
		boolean res = false;
		SharedPreferences sprefs = getApplicationContext()
				.getSharedPreferences("Vote", MODE_PRIVATE);
		SharedPreferences.Editor edit = sprefs.edit();
		if (sprefs.contains("please_vote")) {
			if (sprefs.getBoolean("please_vote", true)) {
				vote.show();
			} else {
				res = true;
			}
		} else {
			edit.putBoolean("please_vote", true);
			edit.commit();
			vote.show();
		}
		return res;
	}
	
	/**
	 * Handles Back as a per-tab state machine over Loader's exit-status fields. Every Back handled
	 * here returns true, so the default handling does not run for it. Themes example: from a video
	 * the status is 0; Back shows ThemesGridVideos and sets 1; Back again shows Themes and sets 2;
	 * one more Back goes to pleaseVote. Other keys, and Back in an unmatched tab or status, fall
	 * through to super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean res = true;
		if (Loader.currentTab.equals("Лучшее")) {
			if (Loader.bestExitStatus == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
				
				Main.setText(Loader.currentTab);
				
				// Cleared before getVideosByTag is queried for the grid rebuilt below.
				Loader.videosLibrary.clearTaggedVideos();
				
				// Both statuses become 1, so the next Back on this tab reaches the vote branch.
				Loader.bestStatus = 1;
				Loader.bestExitStatus = 1;
				
				Intent activityIntent = new Intent(getBaseContext(),
						BestGridVideos.class);
				replaceContentView("BestGridVideos", activityIntent);
				BestGridVideos.gridView
						.setAdapter(new GridAdapter(this, Loader.videosLibrary
								.getVideosByTag(Loader.currentBestTag)));
				if (BestGridVideos.state != null)
					BestGridVideos.gridView
							.onRestoreInstanceState(BestGridVideos.state);
				return res;
			} else if (Loader.bestExitStatus == 1
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				// Exits only once pleaseVote reports the flag is off. Otherwise the dialog is
				// showing and the key press is still consumed.
				if(pleaseVote()) {
					this.finish();
					System.exit(0);
				}
				return res;
			}
		}
		if (Loader.currentTab.equals("Избранное")) {
			if (Loader.favoritesExitStatus == 0
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				// The favorites list is emptied and the preferences are read again, so
				// setFavoritesVideos below rebuilds Main.lFavV from what is currently stored.
				Main.favV.clear();
				Main.favorite = getSharedPreferences("Favorites", MODE_PRIVATE);

				Main.setText(Loader.currentTab);

				Loader.favoritesStatus = 1;
				Loader.favoritesExitStatus = 1;

				Intent activityIntent = new Intent(getBaseContext(),
						FavoritesGridVideos.class);
				replaceContentView("FavoritesGridVideos", activityIntent);
				
				Main.lFavV = new Library(Loader.setFavoritesVideos(
						Main.favV, Main.favorite));
				FavoritesGridVideos.gridView
						.setAdapter(new GridAdapter(this, Main.lFavV
								.getVideos()));
				if (FavoritesGridVideos.state != null)
					FavoritesGridVideos.gridView
							.onRestoreInstanceState(FavoritesGridVideos.state);
				return res;
			} else if (Loader.favoritesExitStatus == 1
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				if(pleaseVote()) {
					this.finish();
					System.exit(0);
				}
				return res;
			}
		}
		if (Loader.currentTab.equals("Программы")) {
			if (Loader.programmsExitStatus == 0
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				// Programs has three levels: status 0 is a video, 1 is the program's video list
				// and 2 is the program list. Each Back moves one level up until the exit branch.
				Loader.programmsExitStatus = 1;

				Loader.videosLibrary.clearTaggedVideos();

				Main.setText(Loader.currentProgrammsTag);

				Intent activityIntent = new Intent(getBaseContext(),
						ProgramsListVideos.class);
				replaceContentView("ProgrammsListVideos", activityIntent);
				ProgramsListVideos.listView
						.setAdapter(new ListAdapter(this, Loader.videosLibrary
								.getVideosByTag(Loader.currentProgrammsTag)));
				if (ProgramsListVideos.state != null)
					ProgramsListVideos.listView
							.onRestoreInstanceState(ProgramsListVideos.state);
				return res;
			} else if (Loader.programmsExitStatus == 1
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				Loader.programmsExitStatus = 2;

				Main.setText("Программы");

				Loader.videosLibrary.clearTaggedVideos();

				Intent activityIntent = new Intent(getBaseContext(),
						Programs.class);
				replaceContentView("Programs", activityIntent);
				if (Programs.state != null)
					Programs.mListView.onRestoreInstanceState(Programs.state);
				return res;
			} else if (Loader.programmsExitStatus == 2
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				if(pleaseVote()) {
					this.finish();
					System.exit(0);
				}
				return res;
			}
		}
		if (Loader.currentTab.equals("Тематика")) {
			if (Loader.themesExitStatus == 0
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				Loader.themesExitStatus = 1;

				Main.setText(Loader.currentThemesTag);

				Loader.videosLibrary.clearTaggedVideos();

				Intent activityIntent = new Intent(getBaseContext(),
						ThemesGridVideos.class);
				replaceContentView("ThemesGridVideos", activityIntent);
				ThemesGridVideos.gridView
						.setAdapter(new GridAdapter(this, Loader.videosLibrary
								.getVideosByTag(Loader.currentThemesTag)));
				if (ThemesGridVideos.state != null)
					ThemesGridVideos.gridView
							.onRestoreInstanceState(ThemesGridVideos.state);
				return res;
			} else if (Loader.themesExitStatus == 1
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				Loader.themesExitStatus = 2;

				Main.setText("Тематика");

				Intent activityIntent = new Intent(getBaseContext(),
						Themes.class);
				replaceContentView("Themes", activityIntent);
				return res;
			} else if (Loader.themesExitStatus == 2
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				if(pleaseVote()) {
					this.finish();
					System.exit(0);
				}
				return res;
			}
		}

		return super.onKeyDown(keyCode, msg);
	}
}
