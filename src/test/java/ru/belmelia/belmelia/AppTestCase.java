package ru.belmelia.belmelia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.belmelia.belmelia.service.Video;
import ru.belmelia.belmelia.ui.Loader;
import ru.belmelia.belmelia.ui.Main;

/**
 * Runs the app in its host against the feed stand-in (stubs/feed.py, started once), or against
 * the server that -Dgdata.url names. The app keeps its state in static fields, which outlive a
 * test in Robolectric's sandbox, so each test starts from the values they are declared with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String FEED = feed();

	protected Loader loader;
	protected Main main;
	protected final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	private static String feed() {
		if (System.getProperty("gdata.url") != null) {
			return System.getProperty("gdata.url");
		}
		try {
			final Process stub = new ProcessBuilder("python3", "stubs/feed.py", "0")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
			return line.substring(line.indexOf("http"));
		} catch (Exception e) {
			throw new IllegalStateException("feed stand-in did not start", e);
		}
	}

	@Before
	public void resetApp() {
		System.setProperty("gdata.url", FEED);
		Loader.videos.clear();
		Loader.favoriteVideos.clear();
		Loader.videosLibrary = null;
		Loader.arrScr = new int[] { 0, 2, 5, 8 };
		Loader.bestExitStatus = 1;
		Loader.favoritesExitStatus = 1;
		Loader.themesExitStatus = 2;
		Loader.programmsExitStatus = 2;
		Main.favV.clear();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	protected String serve(final String... bodies) throws Exception {
		byte[][] bytes = new byte[bodies.length][];
		for (int i = 0; i < bodies.length; i++) {
			bytes[i] = bodies[i].getBytes(StandardCharsets.UTF_8);
		}
		return serve(bytes);
	}

	/**
	 * Answers every request with the next body (the last one repeats), recording its query. A HEAD
	 * request gets no length.
	 */
	protected String serve(final byte[]... bodies) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			byte[] body = bodies[Math.min(requests.size(), bodies.length) - 1];
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) {
					out.write(body);
				}
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Starts the launcher, waits for the whole feed, and opens the Main it asks for. */
	protected void loadFeed() {
		loader = Robolectric.buildActivity(Loader.class).setup().get();
		idleUntil(() -> Loader.videosLibrary != null || (dialog() != null && dialog().isShowing()));
	}

	protected Main startApp() {
		loadFeed();
		main = Robolectric.buildActivity(Main.class, started()).setup().get();
		idle();
		return main;
	}

	protected void tab(int index) {
		Main.mytabs.setCurrentTab(index);
		idle();
	}

	/** The screen the user sees in the current tab: the innermost started child. */
	protected Activity screen() {
		Activity screen = main.getLocalActivityManager().getCurrentActivity();
		while (screen instanceof ActivityGroup
				&& ((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity() != null) {
			screen = ((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity();
		}
		return screen;
	}

	protected <T extends View> T find(int id) {
		T view = screen().findViewById(id);
		assertNotNull(view);
		return view;
	}

	/** Taps the shown cell or row at position, as the user would. */
	protected void tap(AdapterView<?> view, int position) {
		idleUntil(() -> view.getChildCount() > position);
		view.performItemClick(view.getChildAt(position), position, position);
		idle();
	}

	protected void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static Video video(String id) {
		for (Video video : Loader.videos) {
			if (video.getId().equals(id)) {
				return video;
			}
		}
		throw new AssertionError("no video " + id);
	}

	/** Runs action and what it posts, and returns the status it ends the process with, or -1. */
	@SuppressWarnings("removal")
	protected static int exitStatus(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			idle();
			return -1;
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (!(cause instanceof SecurityException)) {
				cause = cause.getCause();
			}
			return Integer.parseInt(cause.getMessage().substring(5));
		} finally {
			System.setSecurityManager(before);
		}
	}

	/** The next intent that the app asked the system to start. */
	protected static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static android.content.SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}
}
