/*
 * Builds the app's four-tab shell, where each tab hosts a SwitchActivity and a shared top bar
 * shows a title chosen from Loader's per-tab screen state. onCreate must run first, because it
 * fills the public static fields that setText, onTabChanged and other screens read: the bar views,
 * the tab host, the player dialog, and the image loader with its options. Each tab change resets
 * Loader's tagged and favorites lists and then retitles the bar. Back presses go to the current
 * tab's activity.
 */
package ru.belmelia.belmelia.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import ru.belmelia.belmelia.R;
import ru.belmelia.belmelia.service.Library;
import ru.belmelia.belmelia.service.SwitchActivityManager;
import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.util.Log;

public class Main extends TabActivity implements TabHost.OnTabChangeListener {
	public static AlertDialog dialog;
	public static SharedPreferences favorite;
	public static List<Video> favV = new ArrayList<Video>();
	public static Library lFavV;

	public static FrameLayout topBar;
	public static TextView topBarText;
	public static TabHost mytabs;

	public static ImageLoader imageLoader;
	public static DisplayImageOptions options;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Preset to the tab that addTab leaves selected (index 2), so state lookups start from
		// that tab before any change has fired.
		Loader.currentTab = "Тематика";
		Loader.currentActivity = "Список-Тематика";

		// Tabs are added before the listener is attached, so the selection made inside addTab does
		// not trigger onTabChanged or its list resets at startup.
		setTabs();

		// setText writes through these statics, so calling it before this line hits a null
		// topBarText.
		topBar = (FrameLayout) findViewById(R.id.top_bar);
		topBarText = (TextView) findViewById(R.id.top_bar_text);

		mytabs = this.getTabHost();
		mytabs.setOnTabChangedListener(this);

		dialog = createAlertDialog(this, dialog);

		// Loading threads run two below normal priority. Only one size per image stays in memory,
		// and disk-cache files are named by an MD5 hash of the image URI. The newest queued
		// request runs first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader = ImageLoader.getInstance();
		// The singleton outlives this Activity, so an already-initialized instance is destroyed
		// before init to make this configuration the one in effect.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
			ImageLoader.getInstance().init(config);
		} else {
			ImageLoader.getInstance().init(config);
		}
		imageLoader = ImageLoader.getInstance();
		// The view is cleared before loading. Images are disc-cached, scaled to exactly fit the
		// view, decoded as RGB_565 (2 bytes per pixel, no alpha) and faded in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * The dialog item index drives the switch: 0 opens a fixed video URL through a browser
	 * chooser, 1 opens the YouTube store page, and 2 cancels. The built dialog is also stored in
	 * the static dialog field.
	 */
	private AlertDialog createAlertDialog(Context context, AlertDialog currentDialog) {
		final String items[] = {"Открыть в браузере", "Установить YouTube",
				"Отмена"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Для просмотра необходим плеер YouTube.");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.youtube.com/watch?v=B1ySu_1vhNM"));
					startActivity(Intent.createChooser(browserIntent,
							"Выберите браузер"));
					break;
				case 1:
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.google.android.youtube"));
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// If no app handles the market scheme, the same store listing opens as a web
					// page instead.
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
					}
					break;
				case 2:
					dialog.cancel();
					break;
				}
			}
		});
		dialog = builder.create();
		return dialog;
	}

	/**
	 * Hands Back to the current tab's SwitchActivity, whose onKeyDown steps its screens back,
	 * before a focused child screen can take it.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return getLocalActivityManager().getCurrentActivity().onKeyDown(event.getKeyCode(), event);
		}
		return super.dispatchKeyEvent(event);
	}

	public static void setText(String label) {
		topBarText.setText(label);
	}

	private void setTabs() {
		addTab("Лучшее", R.drawable.tab_best, SwitchActivity.class);
		addTab("Программы", R.drawable.tab_programm, SwitchActivity.class);
		addTab("Тематика", R.drawable.tab_tematika, SwitchActivity.class);
		addTab("Избранное", R.drawable.tab_fav, SwitchActivity.class);
	}

	/**
	 * Each tab starts its own SwitchActivity from this intent. The tag is "tab" plus the label,
	 * for example "tabЛучшее".
	 */
	private void addTab(String label, int drawableId, Class<?> c) {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, c);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);

		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_title);
		title.setText(label);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		icon.setImageResource(drawableId);
		icon.setScaleType(ImageView.ScaleType.FIT_XY);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
		// This runs on every add, and once the third tab exists it selects index 2, "Тематика";
		// later adds keep that selection.
		tabHost.setCurrentTab(2); // Выбираем третью закладку
		tabHost.invalidate();
	}

	/**
	 * On every switch, clears Loader's tagged and favorites lists and favV, then sets Loader's
	 * current tab and bar text by tab index. The bar shows the tab name unless that tab's arrScr
	 * entry holds a specific state. For example, with arrScr[1] == 3 it shows currentProgrammsTag,
	 * and with 4 it shows currentProgrammsVideo's title.
	 */
	public void onTabChanged(String tabTag) {
		int tabId = mytabs.getCurrentTab();
		Loader.videosLibrary.clearTaggedVideos();
		Loader.videosLibrary.clearFavoritesVideos();
		favV.clear();
		favorite = getSharedPreferences("Favorites", MODE_PRIVATE);
		switch (tabId) {
		case 0:
			Loader.currentTopBarText = "Лучшее";
			Loader.currentTab = "Лучшее";
			Main.setText(Loader.currentTopBarText);
			if (Loader.arrScr[0] == 1) {
				Main.setText(Loader.currentBestVideo.getTitle());
			}
			break;
		case 1:
			Loader.currentTopBarText = "Программы";
			Loader.currentTab = "Программы";
			Main.setText(Loader.currentTopBarText);
			if (Loader.arrScr[1] == 3) {
				Main.setText(Loader.currentProgrammsTag);
			}
			if (Loader.arrScr[1] == 4) {
				Main.setText(Loader.currentProgrammsVideo.getTitle());
			}
			break;
		case 2:
			Loader.currentTopBarText = "Тематика";
			Loader.currentTab = "Тематика";
			Main.setText(Loader.currentTopBarText);
			if (Loader.arrScr[2] == 6) {
				Main.setText(Loader.currentThemesTag);
			}
			if (Loader.arrScr[2] == 7) {
				Main.setText(Loader.currentThemesVideo.getTitle());
			}
			break;
		case 3:
			Loader.currentTopBarText = "Избранное";
			Loader.currentTab = "Избранное";
			Main.setText(Loader.currentTopBarText);
			if (Loader.arrScr[3] == 9) {
				Main.setText(Loader.currentFavoritesVideo.getTitle());
			}
			break;
		}
		// These logs are diagnostics only; the state is recomputed from the tab and activity
		// names, not read from arrScr.
		Log.d("Текущаяя вкладка --- " + Loader.currentTab);
		Log.d("Текущее активи --- " + Loader.currentActivity);
		Log.d("Текущее состояние --- "
				+ SwitchActivityManager.getCurrentTabActivityState(
						Loader.currentTab, Loader.currentActivity));
	}
}
