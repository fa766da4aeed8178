/*
 * Calls the service classes directly on the test application. It checks the tables that the
 * DataBase helper creates and how the ImageLoader view swaps its spinner and image and keeps
 * downloads in a cache file named after the URL's md5. It also checks the rounded-corner helper,
 * the order Library gives the videos of one tag, and the numbering of tab and screen states in
 * SwitchActivityManager.
 */
package ru.belmelia.belmelia;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.belmelia.belmelia.service.DataBase;
import ru.belmelia.belmelia.service.ImageLoader;
import ru.belmelia.belmelia.service.Library;
import ru.belmelia.belmelia.service.SwitchActivityManager;
import ru.belmelia.belmelia.service.Video;

public class ServiceTest extends AppTestCase {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Video video(String id, List<String> tags, List<Integer> positions) {
		// Only the id, tags and positions matter here; the lists are copied into fresh ArrayLists
		// and the favourite flag is "false".
		return new Video(id, id, "", "", "", 0, "", "", new ArrayList<String>(tags), new ArrayList<Integer>(positions), "false");
	}

	private static void assertShows(ImageLoader view, boolean image) {
		// Exactly one of the two is visible: the image or the spinner, which is the view's first
		// child.
		assertEquals(image ? View.VISIBLE : View.GONE, view.getImageView().getVisibility());
		assertEquals(image ? View.GONE : View.VISIBLE, view.getChildAt(0).getVisibility());
	}

	private byte[] icon() throws Exception {
		try (InputStream in = context.getResources().openRawResource(R.drawable.icon1)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void openingSeodbCreatesItsThreeTables() {
		try (Cursor tables = new DataBase(context).getWritableDatabase()
				.rawQuery("select name from sqlite_master where type = 'table' and name != 'android_metadata' order by name", null)) {
			List<String> names = new ArrayList<String>();
			while (tables.moveToNext()) {
				names.add(tables.getString(0));
			}
			assertEquals(Arrays.asList("positions", "tags", "videos"), names);
		}
	}

	@Test
	public void showsASpinnerThenTheImageDownloadedIntoTheCache() throws Exception {
		ImageLoader view = new ImageLoader(context);
		assertTrue(view.getChildAt(0) instanceof ProgressBar);
		assertShows(view, false);
		String url = FEED + "/vi/bm0037/hqdefault.png";

		view.setImageBitmap(context, url);
		idleUntil(() -> view.getImageView().getVisibility() == View.VISIBLE);

		assertShows(view, true);
		assertEquals(480, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap().getWidth());
		// Cache files live in the app's cache directory, named as the md5 of the URL plus
		// ".cache".
		assertTrue(new File(context.getCacheDir(), ImageLoader.md5(url) + ".cache").length() > 0);

		byte[] png = icon();
		// The local server sends no length for HEAD requests, so the cached file must still hold
		// exactly the served bytes.
		String unsized = serve(png) + "/unsized.png";
		view.setImageBitmap(context, unsized);
		idleUntil(() -> requests.size() == 2 && view.getImageView().getVisibility() == View.VISIBLE);
		assertEquals(png.length, new File(context.getCacheDir(), ImageLoader.md5(unsized) + ".cache").length());
	}

	@Test
	public void showsAnImageFromAResourceOrABitmap() {
		ImageLoader view = new ImageLoader(context);
		view.setResourceImageBitmap(R.drawable.icon1);
		assertShows(view, true);
		assertNotNull(view.getImageView().getDrawable());

		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		view.setLocalImageBitmap(bitmap);
		assertSame(bitmap, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap());
	}

	@Test
	public void aCachedCopyShowsAtOnceAndAnEmptyOneIsDropped() throws Exception {
		// Port 1 is not expected to answer, so the image shown must come from the cache file
		// written beforehand.
		String url = "http://localhost:1/none.png";
		File file = new File(context.getCacheDir(), ImageLoader.md5(url) + ".cache");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(icon());
		}
		ImageLoader view = new ImageLoader(context);
		view.setImageBitmap(context, url);
		// This is checked without idling, because a cached copy is shown at once.
		assertShows(view, true);
		assertEquals(96, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap().getWidth());

		// Truncating the file to zero bytes leaves an empty copy, which is deleted while the
		// spinner shows again.
		new FileOutputStream(file).close();
		view.setImageBitmap(context, url);
		assertShows(view, false);
		assertFalse(file.exists());
	}

	/**
	 * Native graphics mode makes Robolectric really draw, so pixel values can be read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roundedCornersAreTransparentAndTheMiddleKept() {
		Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);

		// With radius 10 on a 40 by 40 square, the corner pixels fall outside the arcs and turn
		// transparent, while the centre and the middle of the top edge stay red.
		Bitmap rounded = ImageLoader.ImageProccessor.getRoundedCornersImage(source, 10);

		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(0, Color.alpha(rounded.getPixel(39, 39)));
		assertEquals(Color.RED, rounded.getPixel(20, 20));
		assertEquals(Color.RED, rounded.getPixel(20, 0));
		assertNull(ImageLoader.ImageProccessor.getRoundedCornersImage(null, 10));
	}

	@Test
	public void videosByTagComeHighestPositionFirstWithEachTagsOwnPosition() {
		Video a = video("a", Arrays.asList("A", "B"), Arrays.asList(2, 5));
		Video b = video("b", Arrays.asList("B"), Arrays.asList(1));
		Video c = video("c", Arrays.asList("A"), Arrays.asList(7));
		Video d = video("d", Arrays.asList("B", "C", "B"), Arrays.asList(9, 3, 4));
		Library library = new Library(Arrays.asList(a, b, c, d));

		// Within a tag the highest position comes first. For A that is c at 7, then a at 2. For B
		// it is d at 9, a at 5, d again at 4 because it carries B twice, then b at 1.
		assertEquals(Arrays.asList(c, a), library.getVideosByTag("A"));
		List<Video> byB = library.getVideosByTag("B");
		assertEquals(Arrays.asList(d, a, d, b), byB);
		// The same list object is returned and refilled, so the earlier result now holds only d,
		// which has C at 3.
		assertSame(byB, library.getVideosByTag("C"));
		assertEquals(Arrays.asList(d), byB);
		assertTrue(library.getVideosByTag("D").isEmpty());
	}

	@Test
	public void eachTabAndScreenHasItsStateAndAnUnknownPairKeepsTheLast() {
		String[][] states = { { "Лучшее", "Список-Сетка" }, { "Лучшее", "Видео-Интерфейс" },
				{ "Программы", "Список-Программы" }, { "Программы", "Список-Лист" }, { "Программы", "Видео-Интерфейс" },
				{ "Тематика", "Список-Тематика" }, { "Тематика", "Список-Сетка" }, { "Тематика", "Видео-Интерфейс" },
				{ "Избранное", "Список-Сетка" }, { "Избранное", "Видео-Интерфейс" } };
		for (int i = 0; i < states.length; i++) {
			// States are numbered 0 to 9 in the order of the table above.
			assertEquals(i, SwitchActivityManager.getCurrentTabActivityState(states[i][0], states[i][1]));
		}
		// A pair outside the table, or two empty strings, falls to 9, the last state.
		assertEquals(9, SwitchActivityManager.getCurrentTabActivityState("Избранное", "Список-Программы"));
		assertEquals(9, SwitchActivityManager.getCurrentTabActivityState("", ""));
	}
}
