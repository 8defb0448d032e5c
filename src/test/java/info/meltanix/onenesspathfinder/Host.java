package info.meltanix.onenesspathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import info.meltanix.salat.recitation.imam.Imam;
import standin.FileServer;

/**
 * The host's part for the app's tests and the start: the stand-in server, a media player that
 * takes any file (the host decodes nothing), and the main looper, which runs only while the host
 * idles it.
 */
final class Host {

	private static FileServer server;
	static final List<String> toasts = new ArrayList<String>();
	private static int toastCount;

	static void serve(File folder) throws Exception {
		// Stops any server an earlier test left running before starting another.
		offline();
		server = FileServer.start(folder);
		// Every file reports a 300 ms duration and no preparation delay, so recitations finish
		// quickly.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		toasts.clear();
		toastCount = 0;
	}

	static void offline() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** A copy of stubs/www in folder, for a test to change. */
	static File www(File folder) throws Exception {
		Path from = new File("stubs/www").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = folder.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return folder;
	}

	/** Runs the main looper until the condition holds, at most timeoutMs of real time. */
	static boolean idleUntil(long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs 50 ms of looper time per round. Only the latest toast's text is readable, so
			// two toasts in one round record only the second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (ShadowToast.shownToastCount() > toastCount) {
				toastCount = ShadowToast.shownToastCount();
				toasts.add(ShadowToast.getTextOfLatestToast());
			}
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				// Checked again so the result matches the state at return.
				return condition.getAsBoolean();
			}
			try {
				// Real time for the worker threads between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idle(long ms) {
		// The condition never holds, so this always runs the full ms.
		idleUntil(ms, () -> false);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts MainActivity as the launcher would and idles until it shows a verse or finishes. */
	static ActivityController<MainActivity> launch(Intent intent) {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idleUntil(60000, () -> verseShown(controller.get()) || controller.get().isFinishing());
		return controller;
	}

	/** Closes the activity, ends the recitation and takes the server offline. */
	static void end(ActivityController<MainActivity> controller) {
		// A test may already have destroyed the activity.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// Copied first, because end() removes the imam from the list. The first terminate() pauses
		// an unpaused imam and the second ends it; on a paused imam, the first one ends it.
		for (Object imam : Imam.getAliveImams().toArray()) {
			((Imam) imam).terminate();
			((Imam) imam).terminate();
		}
		offline();
	}

	static boolean verseShown(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.TextList);
		// A verse counts as shown only once the list has rows and a current verse is set.
		return list.getAdapter() != null && list.getAdapter().getCount() > 0 && MainActivity.getCurrentVerse() != null;
	}
}
