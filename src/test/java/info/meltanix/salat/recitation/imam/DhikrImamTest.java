/*
 * Runs DhikrImam under Robolectric against real files on external storage. It records every data
 * source handed to a media player through the shadow's media info provider. Each test writes or
 * serves verse audio, begins an imam, and then drives the main looper with until and idle while
 * the imam's worker runs in real time. setUp resets the recording and clears the app folder.
 * tearDown terminates every imam still alive and stops the file server if one was started.
 */
package info.meltanix.salat.recitation.imam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.salat.recitation.Dhikr;
import info.meltanix.salat.recitation.QuranReciter;
import info.meltanix.salat.recitation.QuranReciterList;
import info.meltanix.salat.recitation.RecitationManager;
import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DhikrImamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final QuranReciter afasy = QuranReciterList.AFASY;
	/**
	 * Walk is found by name and serves as the text reciter. Afasy is always the verse reciter,
	 * because begin passes it.
	 */
	private final QuranReciter walk = QuranReciterList.getReciterByName("Ibrahim Walk");
	/** The files given to the players, in order. */
	private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
	private FileServer server;

	@Before
	public void setUp() {
		// Each player reports its source here and is told the media lasts 500 ms with no
		// preparation delay, so a verse ends after 500 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		Context c = RuntimeEnvironment.getApplication();
		// Recitation needs the context and the remote control receiver before any imam begins.
		RecitationManager.setContext(c);
		RecitationManager.setRemoteControlReceiver(new ComponentName(c, "Receiver"));
		// Clears the folder tree left by earlier tests, so each test starts without it.
		delete(new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE, "meltanix"));
	}

	@After
	public void tearDown() {
		// Terminating twice ends an imam (the first call only pauses), and the loop runs until
		// none is alive.
		while (!Imam.getAliveImams().isEmpty()) {
			Imam imam = Imam.getAliveImams().get(0);
			imam.terminate();
			imam.terminate();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void recitesEachVerseReciterThenTextReciterAndEnds() {
		// For each verse the verse reciter (Afasy) plays first and then the text reciter (Walk),
		// for 1:1 to 1:3.
		DhikrImam imam = begin(Quran.getVerse(1, 1), 3, walk, afasy, walk);
		until(() -> !imam.isAlive());
		assertEquals(sources(afasy, 1, 1, walk, 1, 1, afasy, 1, 2, walk, 1, 2, afasy, 1, 3, walk, 1, 3), played);
		assertTrue(Imam.getAliveImams().isEmpty());
	}

	@Test
	public void fetchesAMissingFileFirstAndRetriesWhileTheServerIsDown() throws Exception {
		QuranicVerse v = Quran.getVerse(1, 1);
		// No local files and no server, so the fetch fails and nothing plays.
		DhikrImam imam = begin(v, 1, null);
		until(() -> imam.getStatus() == Imam.FETCHING_FAILED);
		assertTrue(played.isEmpty());

		File www = tmp.newFolder("www");
		// Once this path is served, the waiting imam fetches the file into the reciter's location
		// and begins reciting.
		IOEssentials.write("audio", new File(www, "audio/Alafasy/001001.mp3"), false);
		server = FileServer.start(www);
		until(() -> imam.getStatus() == Imam.RECITING);
		assertTrue(afasy.getFile(v).exists());
		assertEquals(sources(afasy, 1, 1), played);
		until(() -> !imam.isAlive());
	}

	@Test
	public void pauseWaitsOnTheNextVerseAndReviveGoesOn() {
		DhikrImam imam = begin(Quran.getVerse(1, 1), 2, null, afasy);
		until(() -> imam.getStatus() == Imam.RECITING);
		// The pause takes effect after the current verse ends: 1:1 has played, the imam sits on
		// 1:2, and 2 s later it is still alive.
		imam.pause();
		assertTrue(imam.isPaused());
		idle(2000);
		assertTrue(imam.isAlive());
		assertEquals(sources(afasy, 1, 1), played);
		assertEquals(Quran.getVerse(1, 2), imam.getVerse());

		imam.revive();
		until(() -> !imam.isAlive());
		assertEquals(sources(afasy, 1, 1, afasy, 1, 2), played);
	}

	@Test
	public void terminateOncePausesAtOnceAndTwiceEnds() {
		DhikrImam imam = begin(Quran.getVerse(1, 1), 2, null, afasy);
		until(() -> imam.getStatus() == Imam.RECITING);
		// The first terminate pauses mid-verse. revive resumes the same player, so 300 ms later no
		// new source has been recorded.
		imam.terminate();
		assertTrue(imam.isPaused());
		idle(2000);
		imam.revive();
		idle(300);
		// The paused verse plays on from where it was.
		assertEquals(1, played.size());
		// The second verse starts, and then two terminates end the imam at once.
		until(() -> played.size() == 2);
		imam.terminate();
		imam.terminate();
		assertFalse(imam.isAlive());
		assertTrue(Imam.getAliveImams().isEmpty());
	}

	@Test
	public void haltsAfterAProstrationVerseUntilProceed() {
		// After 22:18 the imam stays in PROSTRATION until proceed is called, and then it recites
		// 22:19.
		DhikrImam imam = begin(Quran.getVerse(22, 18), 2, null, afasy);
		until(() -> imam.getStatus() == Imam.PROSTRATION);
		idle(2000);
		assertEquals(Imam.PROSTRATION, imam.getStatus());
		assertEquals(sources(afasy, 22, 18), played);

		imam.proceed();
		until(() -> !imam.isAlive());
		assertEquals(sources(afasy, 22, 18, afasy, 22, 19), played);
	}

	@Test
	public void loopRewindsAtTheEnd() {
		DhikrImam imam = begin(Quran.getVerse(1, 1), 2, null, afasy);
		// With looping on, after 1:2 it starts again at 1:1, which becomes the third source.
		imam.setLoop(true);
		until(() -> played.size() == 3);
		assertEquals(sources(afasy, 1, 1, afasy, 1, 2, afasy, 1, 1), played);
	}

	/** Writes the given reciters' files of the dhikr's verses, then begins reciting it. */
	private static DhikrImam begin(QuranicVerse first, int count, QuranReciter text, QuranReciter... local) {
		// The placeholder "audio" goes to each given reciter's file for count verses. These are
		// taken by global index, so a range can cross into the next section.
		for (QuranReciter r : local) {
			for (int i = 0; i < count; i++) {
				IOEssentials.write("audio", r.getFile(Quran.getVerse(first.getIndex() + i)), false);
			}
		}
		DhikrImam imam = new DhikrImam(new Dhikr(first, count), QuranReciterList.AFASY, text);
		imam.begin();
		return imam;
	}

	/** Data sources of (reciter, section, verse) triples. */
	private static List<DataSource> sources(Object... rsv) {
		// Arguments are read in groups of three. Any leftover after the last full triple is
		// ignored.
		DataSource[] ds = new DataSource[rsv.length / 3];
		for (int i = 0; i < ds.length; i++) {
			QuranicVerse v = Quran.getVerse((Integer) rsv[3 * i + 1], (Integer) rsv[3 * i + 2]);
			// The path is built the same way the player's source is, so list equality compares
			// like with like.
			ds[i] = DataSource.toDataSource(((QuranReciter) rsv[3 * i]).getFile(v).getPath());
		}
		return Arrays.asList(ds);
	}

	/** Runs the main looper (player events) until the condition holds, for at most 10 s. */
	private static void until(BooleanSupplier condition) {
		// 1000 rounds of 50 ms looper time, each with a 10 ms real sleep, come to about 10 s real
		// and 50 s fake.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle(50);
		}
		// Fails the test if the condition never held within the limit.
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper through ms of fake time, with real pauses for the worker. */
	private static void idle(long ms) {
		// Each 50 ms looper step is paired with a 10 ms real sleep so the worker thread can move
		// forward. Time is counted in whole steps: idle(300) takes 6 steps.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void delete(File f) {
		// listFiles gives null for a plain or missing file. Children are deleted first because a
		// folder must be empty before it can be deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
