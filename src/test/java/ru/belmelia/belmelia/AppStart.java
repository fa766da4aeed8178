package ru.belmelia.belmelia;

import android.widget.GridView;

import org.junit.Test;

import ru.belmelia.belmelia.ui.Main;

/**
 * The app's start (README): the launcher, Loader, runs in its host against the feed that
 * -Dgdata.url names, through the app's own flow until Main is open. Not one of the tests.
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() {
		startApp();
		System.out.println("Main is open on " + Main.mytabs.getCurrentTabTag() + ": "
				+ screen().getClass().getSimpleName() + " with "
				+ ((GridView) find(R.id.grid_themes)).getAdapter().getCount() + " themes, top bar \""
				+ Main.topBarText.getText() + "\"");
	}
}
