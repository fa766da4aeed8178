/*
 * Opens one video screen through the themes tab and checks its duration, the description fetched
 * again for that video with markers removed, and the cached preview. It also checks the star that
 * writes to "Favorites" and Loader.favoriteVideos, the press overlay and play intent, and the
 * dialog offered when no player answers.
 */
package ru.belmelia.belmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

import ru.belmelia.belmelia.service.ImageLoader;
import ru.belmelia.belmelia.ui.Loader;
import ru.belmelia.belmelia.ui.Main;

public class VideoInterfaceTest extends AppTestCase {

	/** Opens "Фриланс" (3773 s) from the theme Маркетинг в соцсетях, where it stands first. */
	private void openVideo() {
		tap(find(R.id.grid_themes), 4);
		tap(find(R.id.grid_videos), 0);
	}

	private String description() {
		return ((TextView) find(R.id.video_description)).getText().toString();
	}

	private void touch(int action) {
		// A touch at 1,1 falls inside the preview button.
		find(R.id.video_preview_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		idle();
	}

	private int star() {
		return shadowOf(((ImageView) find(R.id.favorite_button)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsPlaysAndBookmarksTheVideo() throws Exception {
		startApp();
		// This is set after startApp, so only the per-video request reaches this server while the
		// feed still came from FEED.
		System.setProperty("gdata.url", serve("{\"data\": {\"description\": \"#smm_12,#zarabotok_1\\n\\nНовое описание\"}}"));
		openVideo();

		assertEquals("Фриланс", Main.topBarText.getText().toString());
		// 3773 s is 1 h 2 min 53 s, written unpadded after a space.
		assertEquals(" 1:2:53", ((TextView) find(R.id.video_duration)).getText().toString());
		idleUntil(() -> description().equals("Новое описание"));
		assertTrue(requests.get(0).contains("v=2&alt=jsonc"));
		ImageLoader preview = find(R.id.video_preview);
		idleUntil(() -> preview.getImageView().getVisibility() == View.VISIBLE);
		assertNotNull(preview.getImageView().getDrawable());
		File cached = new File(main.getCacheDir(), ImageLoader.md5(video("bm0222").getHqThumbUrl()) + ".cache");
		assertTrue(cached.length() > 0);

		assertEquals(R.drawable.fav_empty, star());
		// The first click stores "true" under the title and adds the video; the second click
		// removes the key altogether.
		find(R.id.favorite_button).performClick();
		assertEquals(R.drawable.fav_selected, star());
		assertEquals("true", prefs("Favorites").getString("Фриланс", null));
		assertTrue(Loader.favoriteVideos.contains(video("bm0222")));
		find(R.id.favorite_button).performClick();
		assertEquals(R.drawable.fav_empty, star());
		assertFalse(prefs("Favorites").contains("Фриланс"));

		// The dark overlay shows while the button is pressed and hides on release, which starts
		// the player.
		touch(MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, find(R.id.video_preview_dark).getVisibility());
		touch(MotionEvent.ACTION_UP);
		assertEquals(View.GONE, find(R.id.video_preview_dark).getVisibility());
		Intent play = started();
		assertEquals(Uri.parse("vnd.youtube:bm0222"), play.getData());
		assertEquals("bm0222", play.getStringExtra("VIDEO_ID"));
	}

	@Test
	public void withoutAPlayerTheDialogOffersBrowserStoreOrCancel() {
		startApp();
		openVideo();
		// With activity checking on, the player intent finds no activity and Main.dialog appears;
		// checking is then turned off so that later starts are recorded.
		shadowOf(main.getApplication()).checkActivities(true);
		touch(MotionEvent.ACTION_UP);
		assertSame(Main.dialog, dialog());
		assertTrue(Main.dialog.isShowing());
		shadowOf(main.getApplication()).checkActivities(false);

		shadowOf(Main.dialog).clickOnItem(0);
		// The browser choice wraps its watch-page intent under EXTRA_INTENT.
		Intent browser = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("https://www.youtube.com/watch?v=B1ySu_1vhNM"), browser.getData());
		shadowOf(Main.dialog).clickOnItem(1);
		assertEquals(Uri.parse("market://details?id=com.google.android.youtube"), started().getData());
		// The dialog is shown again so that choice 2 can be seen to close it.
		Main.dialog.show();
		shadowOf(Main.dialog).clickOnItem(2);
		assertFalse(Main.dialog.isShowing());
	}

	@Test
	public void stripsUpToFourMarkersAndKeepsTheFeedTextWhenTheRequestFails() throws Exception {
		startApp();
		String[][] cases = {
				{ "Текст без меток", "Текст без меток" },
				{ "#best_1\nТекст", "Текст" },
				{ "#best_1,#smm_2\nТекст", "Текст" },
				{ "#best_1,#smm_2,#razbor_3\n\nТекст", "Текст" },
				{ "#best_1,#smm_2,#razbor_3,#novosti_4\nТекст", "Текст" } };
		String[] bodies = new String[cases.length];
		for (int i = 0; i < cases.length; i++) {
			// Each case becomes one JSON body with its newlines escaped, and each reopening of the
			// video fetches the next body.
			bodies[i] = "{\"data\": {\"description\": \"" + cases[i][0].replace("\n", "\\n") + "\"}}";
		}
		System.setProperty("gdata.url", serve(bodies));
		openVideo();
		for (String[] c : cases) {
			idleUntil(() -> description().equals(c[1]));
			back();
			tap(find(R.id.grid_videos), 0);
		}

		// Once the server is gone the request fails, and the screen keeps the feed's description,
		// which already has no markers.
		stopServer();
		back();
		tap(find(R.id.grid_videos), 0);
		idle();
		assertEquals("Заработок в интернете: разбираем тему «фриланс» на примерах и отвечаем на вопросы зрителей.", description());
	}
}
