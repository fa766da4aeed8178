/*
 * Starts the launcher through loadFeed and checks what lands in the static Loader.videos, reading
 * from FEED or from a local server that serve answers in order. It checks the tags and positions
 * parsed from description markers, the favourite flags read by title from the "Favorites"
 * preferences, and that no id repeats across pages or across loads. It also checks the retry
 * dialog, whose Yes fetches the failed page again and whose No ends the process.
 */
package ru.belmelia.belmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.ui.Loader;
import ru.belmelia.belmelia.ui.Main;

public class LoaderTest extends AppTestCase {

	@Test
	public void loadsEveryPageIntoVideosAndOpensMain() {
		// This is stored before loading, so the flag is read as each video is parsed, and every
		// other title comes out "false".
		prefs("Favorites").edit().putString("Ретаргетинг", "true").commit();

		loadFeed();

		// Pages ask for 50 results each, so 60 videos means a second page was fetched and added.
		assertEquals(60, Loader.videos.size());
		HashSet<String> ids = new HashSet<String>();
		for (Video video : Loader.videos) {
			ids.add(video.getId());
			assertEquals(video.getTitle(), video.getTitle().equals("Ретаргетинг") ? "true" : "false", video.getFavorite());
		}
		// Sixty distinct ids for sixty entries shows that no video was added twice.
		assertEquals(60, ids.size());
		Video first = video("bm0074");
		assertEquals(Arrays.asList("Лучшее", "Контекстная реклама"), first.getTags());
		// Positions pair with tags by index: 3 in Лучшее and 1 in Контекстная реклама.
		assertEquals(Arrays.asList(3, 1), first.getPositions());
		assertEquals("Контекстная реклама: разбираем тему «первая кампания» на примерах и отвечаем на вопросы зрителей.",
				first.getDescription().trim());
		assertTrue(first.getHqThumbUrl().startsWith(FEED));
		assertEquals("..", ((TextView) loader.findViewById(R.id.textView1)).getText().toString());
		assertEquals(Main.class.getName(), started().getComponent().getClassName());
		assertTrue(loader.isFinishing());
	}

	@Test
	public void aVideoWithoutStreamOneTakesStreamSix() throws Exception {
		// The feed holds one item whose content has only stream 6, and every later request gets
		// the empty data body, which ends the paging.
		System.setProperty("gdata.url", serve("{\"data\": {\"items\": [{\"id\": \"x1\", \"title\": \"X\", \"description\": \"\","
				+ " \"duration\": 1, \"content\": {\"6\": \"rtsp://localhost/x1/6.3gp\"}, \"thumbnail\": {}}]}}", "{\"data\": {}}"));
		loadFeed();

		assertEquals("rtsp://localhost/x1/6.3gp", video("x1").getRtspVideo());
	}

	@Test
	public void takesOneToFourMarkersWithOrWithoutTheLastComma() {
		loadFeed();

		String[][] cases = {
				{ "bm0148", "[Электронная коммерция]", "[1]" },
				{ "bm0259", "[Продвижение сайтов]", "[2]" },
				{ "bm0074", "[Лучшее, Контекстная реклама]", "[3, 1]" },
				{ "bm0037", "[Продвижение сайтов, Контекстная реклама]", "[1, 10]" },
				{ "bm0222", "[Интервью, Заработок в интернете, Маркетинг в соцсетях]", "[8, 1, 12]" },
				{ "bm0777", "[Лучшее, Новости интернет-маркетинга, Создание сайтов]", "[7, 5, 4]" },
				{ "bm1110", "[Лучшее, Интервью, Заработок в интернете, Маркетинг в соцсетях]", "[4, 2, 5, 11]" },
				{ "bm0333", "[Лучшее, Новости интернет-маркетинга, Создание сайтов, Электронная коммерция]", "[5, 8, 2, 11]" },
				{ "bm0481", "[]", "[]" } };
		for (String[] c : cases) {
			Video video = video(c[0]);
			assertEquals(c[0], c[1], video.getTags().toString());
			assertEquals(c[0], c[2], video.getPositions().toString());
			// No "#" left means the markers were cut out while the description text stayed.
			assertFalse(c[0], video.getDescription().contains("#"));
			assertTrue(c[0], video.getDescription().contains("разбираем тему"));
		}
	}

	@Test
	public void aSecondLoadAddsNoIdTwice() {
		loadFeed();
		// Cleared so that loadFeed waits for the new library rather than returning at once on the
		// old one.
		Loader.videosLibrary = null;
		loadFeed();

		assertEquals(60, Loader.videos.size());
		assertEquals(60, Loader.videosLibrary.getVideos().size());
	}

	@Test
	public void setFavoritesVideosAddsFlaggedOnceAndRemovesUnflagged() {
		loadFeed();
		android.content.SharedPreferences favorites = prefs("Favorites");
		// "TRUE" counts as flagged just as "true" does, while "false" does not.
		favorites.edit().putString("Фриланс", "true").putString("Копирайтинг", "TRUE").putString("Доставка", "false").commit();
		List<Video> list = new ArrayList<Video>();

		Loader.setFavoritesVideos(list, favorites);
		// A second call over the same list adds nothing more.
		Loader.setFavoritesVideos(list, favorites);
		assertEquals(Arrays.asList(video("bm0222"), video("bm1110")), list);

		favorites.edit().remove("Фриланс").commit();
		// The list is changed in place and the same object is returned.
		assertSame(list, Loader.setFavoritesVideos(list, favorites));
		assertEquals(Arrays.asList(video("bm1110")), list);
	}

	@Test
	public void aFailedPageShowsTheRetryDialogAndYesFetchesItAgain() throws Exception {
		// The unparsable first answer fails page one, and the empty data object answers the retry
		// and ends loading.
		System.setProperty("gdata.url", serve("not json", "{\"data\": {}}"));

		loadFeed();
		assertTrue(dialog().isShowing());
		assertSame(loader, ((android.content.ContextWrapper) dialog().getContext()).getBaseContext());
		assertEquals("При загрузке данных произошла ошибка. Проверьте Ваше подключение к сети. Попробовать снова?",
				shadowOf(dialog()).getMessage().toString());
		assertNull(Loader.videosLibrary);

		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> Loader.videosLibrary != null);

		assertEquals(2, requests.size());
		// The retry repeats the very same query, which asks for the first page from index 1.
		assertEquals(requests.get(0), requests.get(1));
		assertTrue(requests.get(0).contains("start-index=1&max-results=50"));
		assertEquals(Main.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aBodyWithoutDataOrNoAnswerShowsTheRetryDialog() throws Exception {
		System.setProperty("gdata.url", serve("{\"error\": {\"code\": 500}}"));
		loadFeed();
		assertTrue(dialog().isShowing());
		dialog().dismiss();

		// With no server the connection itself fails, and that leads to the same dialog.
		stopServer();
		loadFeed();
		assertTrue(dialog().isShowing());
		assertNull(Loader.videosLibrary);
	}

	@Test
	public void noEndsTheApp() throws Exception {
		System.setProperty("gdata.url", serve("not json"));
		loadFeed();

		// No ends the process with status 0.
		assertEquals(0, exitStatus(() -> dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
	}
}
