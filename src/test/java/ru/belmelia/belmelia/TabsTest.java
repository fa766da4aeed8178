/*
 * Drives the full app from startApp through the AppTestCase helpers tab, tap and back. It checks
 * the four tabs, the screen each tab shows and keeps, the order of videos per tag, and the title
 * Main.topBarText carries at each step. It also checks the rating dialog that back raises on a
 * tab's first screen, its "please_vote" flag in the "Vote" preferences, and the exit that follows.
 */
package ru.belmelia.belmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.ui.BestGridVideos;
import ru.belmelia.belmelia.ui.FavoritesGridVideos;
import ru.belmelia.belmelia.ui.Main;
import ru.belmelia.belmelia.ui.Programs;
import ru.belmelia.belmelia.ui.ProgramsListVideos;
import ru.belmelia.belmelia.ui.Themes;
import ru.belmelia.belmelia.ui.ThemesGridVideos;
import ru.belmelia.belmelia.ui.VideoInterface;

public class TabsTest extends AppTestCase {

	/**
	 * Reads the adapter's items rather than the drawn children, so rows not laid out yet still
	 * count.
	 */
	private static List<String> ids(AdapterView<?> view) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			ids.add(((Video) view.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	private String topBar() {
		return Main.topBarText.getText().toString();
	}

	@Test
	public void fourTabsOpenOnThemesAndKeepTheirLastScreen() {
		startApp();
		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		String[] titles = { "Лучшее", "Программы", "Тематика", "Избранное" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText());
			assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_icon)).getDrawable());
		}
		// The app opens on index 2, the themes tab.
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(screen() instanceof Themes);
		assertEquals("Тематика", topBar());

		// Theme 1 is opened, then the tab is left and entered again to show that it kept that
		// screen and its title.
		tap(find(R.id.grid_themes), 1);
		tab(0);
		assertEquals("Лучшее", topBar());
		assertTrue(screen() instanceof BestGridVideos);

		tab(2);
		assertEquals("Контекстная реклама", topBar());
		assertTrue(screen() instanceof ThemesGridVideos);
	}

	@Test
	public void bestShowsItsVideosHighestPositionFirst() {
		startApp();
		tab(0);
		GridView grid = find(R.id.grid_videos);
		// The highest Лучшее position comes first: bm0777 at 7, bm0333 at 5, bm1110 at 4 and
		// bm0074 at 3 fall in that order.
		assertEquals(Arrays.asList("bm2146", "bm2035", "bm0777", "bm1628", "bm0333", "bm1110", "bm0074", "bm0518", "bm0185"),
				ids(grid));
		// Waits until the first cell's thumbnail has been set, which shows that the image loader
		// reached the feed.
		idleUntil(() -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_videos_img)).getDrawable() != null);
		assertEquals("Учёт и склад", ((TextView) grid.getChildAt(0).findViewById(R.id.grid_videos_title)).getText());

		// Opening a video puts its title in the top bar, and back restores the grid and the tab's
		// title.
		tap(grid, 1);
		assertTrue(screen() instanceof VideoInterface);
		assertEquals("Продвижение по трафику", topBar());

		back();
		assertTrue(screen() instanceof BestGridVideos);
		assertEquals("Лучшее", topBar());
	}

	@Test
	public void programsListTheirVideosAndBackStepsOneScreen() {
		startApp();
		tab(1);
		ListView programs = find(R.id.list_programs);
		assertEquals(4, programs.getAdapter().getCount());
		idleUntil(() -> programs.getChildCount() > 0);
		View row = programs.getChildAt(0);
		assertEquals("Разбор сайтов", ((TextView) row.findViewById(R.id.programs_title)).getText());
		assertEquals("Разбираем сайты зрителей: ошибки и способы их исправить.",
				((TextView) row.findViewById(R.id.programs_description)).getText());
		assertNotNull(((ImageView) row.findViewById(R.id.programs_img)).getDrawable());

		// From here each back steps one screen: from the video to the program's list, then to the
		// list of programs.
		tap(programs, 0);
		assertEquals("Разбор сайтов", topBar());
		ListView videos = find(R.id.list_videos);
		assertEquals(Arrays.asList("bm1776", "bm0444", "bm2220", "bm0888", "bm1332"), ids(videos));
		idleUntil(() -> videos.getChildCount() > 0);
		assertEquals("Сайты на продажу", ((TextView) videos.getChildAt(0).findViewById(R.id.list_videos_title)).getText());

		tap(videos, 0);
		assertEquals("Сайты на продажу", topBar());
		back();
		assertTrue(screen() instanceof ProgramsListVideos);
		assertEquals("Разбор сайтов", topBar());
		back();
		assertTrue(screen() instanceof Programs);
		assertEquals("Программы", topBar());
	}

	@Test
	public void themesShowSixIconsAndTheirVideos() {
		startApp();
		GridView themes = find(R.id.grid_themes);
		assertEquals(6, themes.getAdapter().getCount());
		// All six cells must be laid out before child 5 can be read.
		idleUntil(() -> themes.getChildCount() == 6);
		assertNotNull(((ImageView) themes.getChildAt(5).findViewById(R.id.themes_image)).getDrawable());

		tap(themes, 4);
		assertEquals("Маркетинг в соцсетях", topBar());
		GridView videos = find(R.id.grid_videos);
		// Theme 4, Маркетинг в соцсетях, holds 12 videos; bm0222 carries it at position 12, the
		// highest, so it comes first.
		assertEquals(12, videos.getAdapter().getCount());
		assertEquals("bm0222", ids(videos).get(0));

		tap(videos, 0);
		assertEquals("Фриланс", topBar());
		back();
		assertTrue(screen() instanceof ThemesGridVideos);
		assertEquals("Маркетинг в соцсетях", topBar());
		back();
		assertTrue(screen() instanceof Themes);
		assertEquals("Тематика", topBar());
	}

	@Test
	public void favouritesShowTheMarkedVideos() {
		// Flags are set by title before start, so the favourites tab is filled from them.
		prefs("Favorites").edit().putString("Доставка", "true").putString("Фриланс", "true").commit();
		startApp();
		tab(3);
		GridView grid = find(R.id.grid_videos);
		assertEquals(Arrays.asList("bm0222", "bm0592"), ids(grid));

		tap(grid, 1);
		assertEquals("Доставка", topBar());
		back();
		assertTrue(screen() instanceof FavoritesGridVideos);
		assertEquals("Избранное", topBar());
		assertEquals(2, ((GridView) find(R.id.grid_videos)).getAdapter().getCount());

		// A freshly created favourites screen fills its static grid with the same two videos, each
		// only once.
		Robolectric.buildActivity(FavoritesGridVideos.class).create();
		assertEquals(Arrays.asList("bm0222", "bm0592"), ids(FavoritesGridVideos.gridView));
	}

	@Test
	public void backOnAFirstScreenAsksToRateAndTheStoreAnswerLetsTheNextBackExit() {
		startApp();
		// Back on the themes screen, which is a first screen, raises the rating dialog and stores
		// the flag as true.
		back();
		assertTrue(dialog().isShowing());
		assertTrue(prefs("Vote").getBoolean("please_vote", false));

		// Yes opens the store page and clears the flag, after which back ends the process with
		// status 0.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = started();
		assertEquals(Uri.parse("market://details?id=ru.belmelia.belmelia"), store.getData());
		assertFalse(prefs("Vote").getBoolean("please_vote", true));

		assertEquals(0, exitStatus(this::back));
	}

	@Test
	public void theRatingFlagIsSetFromMissingToTrueToFalseAndNotNowEnds() {
		startApp();
		tab(0);
		// Back on the first screen of another tab asks too.
		back();
		assertTrue(prefs("Vote").getBoolean("please_vote", false));
		dialog().dismiss();

		// Dismissing leaves the flag true, so the next back asks again; No then ends the process
		// and clears the flag.
		back();
		assertTrue(dialog().isShowing());
		assertTrue(prefs("Vote").getBoolean("please_vote", false));
		assertEquals(0, exitStatus(() -> dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
		assertFalse(prefs("Vote").getBoolean("please_vote", true));
	}

	@Test
	public void withoutAStoreTheRatingOpensTheWebPage() {
		startApp();
		// With activity checking on, only the registered web intent resolves, so the store intent
		// fails and the web page opens.
		shadowOf(main.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=ru.belmelia.belmelia"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		prefs("Vote").edit().putBoolean("please_vote", true).commit();

		back();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(web.getData(), started().getData());
		assertFalse(prefs("Vote").getBoolean("please_vote", true));
	}
}
