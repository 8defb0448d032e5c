/*
 * Runs recitation end to end through MainActivity under Robolectric: the app reads its files
 * through Host's server, each verse plays for 2 s of fake media time, and the audio service that
 * the app asks for is built and started by hand. The imam under test is always the oldest entry of
 * Imam.getAliveImams(), and every wait goes through until(), which idles the main looper for at
 * most 20 s of real time. Each test launches at a verse stored in preferences; tearDown closes the
 * activity and sends every live imam two terminate() calls, the first pausing it and the second
 * ending it.
 */
package info.meltanix.onenesspathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.parse.ParseUtils;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.salat.recitation.Dhikr;
import info.meltanix.salat.recitation.QuranReciterList;
import info.meltanix.salat.recitation.imam.DhikrImam;
import info.meltanix.salat.recitation.imam.Imam;

/** Recitation, media buttons and unplugged headphones. */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

	/**
	 * Used to see which service the app started and to send broadcasts as the system would.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> c;
	private MainActivity a;
	/**
	 * Kept across service() calls, so that the previous service is destroyed before the next one
	 * is built.
	 */
	private ServiceController<OnenessPathfinderAudioService> svc;

	@Before
	public void setUp() throws Exception {
		// Host.serve() sets a 300 ms duration; the next line replaces it for these tests.
		Host.serve(new File("stubs/www"));
		// Verses last 2 s, so that the browser keeps up with the imam.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ParseUtils.disablePersistentLogin();
		Host.prefs().edit().putInt("runCount", 1).commit();
	}

	@After
	public void tearDown() {
		// Host.end() accepts a null controller, for a test that failed before its launch.
		Host.end(c);
	}

	@Test
	public void tapPlaysTheVerseStopPausesThenEndsReciterChangeRestarts() {
		launch(Quran.getVerse(1, 3));
		click(R.id.ImageButton_Play);
		// The Play tap only queues a service start; service() runs it.
		service();
		DhikrImam first = imam();
		// The status becomes RECITING only once the first file is prepared and started.
		until(() -> first.getStatus() == Imam.RECITING);
		assertEquals(Quran.getVerse(1, 3), first.getVerse());
		// A tap recites only the verse on screen.
		assertEquals(1, first.getDhikr().getVerseCount());

		Host.prefs().edit().putString("quranReciter", "Saad Al-Ghamdi").commit();
		// The changed reciter ends the running imam and a new one starts at the same verse,
		// through a new service start.
		a.onSettingsChanged(true);
		service();
		DhikrImam second = imam();
		assertFalse(first.isAlive());
		assertEquals("Saad Al-Ghamdi", second.getReciter().getName());
		assertEquals(Quran.getVerse(1, 3), second.getVerse());

		click(R.id.ImageButton_Stop);
		// The first Stop pauses the imam at once and keeps it alive; the second, after an idle,
		// ends it.
		assertTrue(second.isAlive() && second.isPaused());
		Host.idle(600);
		click(R.id.ImageButton_Stop);
		assertFalse(second.isAlive());

		click(R.id.ImageButton_Play);
		service();
		until(() -> imam().getStatus() == Imam.RECITING);
		// A long press on Stop ends the recitation outright: no imam is left alive.
		a.findViewById(R.id.ImageButton_Stop).performLongClick();
		assertTrue(Imam.getAliveImams().isEmpty());
	}

	@Test
	public void longPressAsksForMissingFilesFollowsPausesNotifiesAndComesBack() {
		// A file of the section is missing, so the app asks first.
		QuranReciterList.AFASY.getFile(Quran.getVerse(1, 7)).delete();
		launch(Quran.getVerse(1, 1));
		a.findViewById(R.id.ImageButton_Play).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ReciterNA), shadowOf(d).getMessage());
		assertNull(shadowOf(app).peekNextStartedService());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		service();
		DhikrImam imam = imam();
		// The long press recites the whole section, seven verses here.
		assertEquals(7, imam.getDhikr().getVerseCount());
		until(() -> Quran.getVerse(1, 2).equals(MainActivity.getCurrentVerse()));

		// The verse finishes and the imam waits on the next; a tap on the bar brings the browser
		// there, and another one goes on.
		tap();
		assertTrue(imam.isPaused());
		until(() -> notification().icon == R.drawable.recitation_pause_notification && Quran.getVerse(1, 3).equals(imam.getVerse()));
		// The notification text is the verse just recited and the reciter's name joined by " / ",
		// while the imam already waits on 1:3.
		assertEquals(Quran.getVerse(1, 2).toLongNotationString() + " / Mishary Al-Afasy",
				notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Idling 3 s, longer than one verse, shows that the browser stays on 1:2 while the imam is
		// paused.
		Host.idle(3000);
		assertEquals(Quran.getVerse(1, 2), MainActivity.getCurrentVerse());
		tap();
		until(() -> Quran.getVerse(1, 3).equals(MainActivity.getCurrentVerse()));
		// The second tap moves the browser to the waiting verse but leaves the imam paused; only
		// the third revives it.
		assertTrue(imam.isPaused());
		tap();
		assertFalse(imam.isPaused());
		until(() -> notification().icon == R.drawable.recitation_notification);

		// Paused by the stop button and browsed elsewhere, the notification's click brings back
		// the verse and goes on.
		click(R.id.ImageButton_Stop);
		Spinner verses = (Spinner) a.findViewById(R.id.VerseSpinner);
		// Position 5 of the spinner is verse 1:6.
		verses.setSelection(5);
		until(() -> Quran.getVerse(1, 6).equals(MainActivity.getCurrentVerse()));
		assertTrue(imam.isPaused());
		// Delivering the notification's saved intent through a pause, restart and resume revives
		// the imam and returns the spinner to position 2, verse 1:3, where the imam waited; it
		// then goes on to 1:4.
		Intent click = shadowOf(notification().contentIntent).getSavedIntent();
		c.pause().stop().newIntent(click).restart().resume();
		until(() -> !imam.isPaused() && verses.getSelectedItemPosition() == 2);
		until(() -> Quran.getVerse(1, 4).equals(MainActivity.getCurrentVerse()));
	}

	@Test
	public void haltsAfterAProstrationVerseUntilPlayTapThenLoops() {
		QuranicVerse v77 = Quran.getVerse(22, 77), v78 = Quran.getVerse(22, 78);
		// Both files exist, so the long press asks nothing, and reciterLoop makes the section
		// repeat.
		IOEssentials.write("a", QuranReciterList.AFASY.getFile(v77), false);
		IOEssentials.write("a", QuranReciterList.AFASY.getFile(v78), false);
		Host.prefs().edit().putBoolean("reciterLoop", true).commit();
		launch(v77);
		// Every file is on the device: no question.
		a.findViewById(R.id.ImageButton_Play).performLongClick();
		service();
		DhikrImam imam = imam();
		// The imam halts after 22:77; the one-second idle shows that it stays there and that the
		// prostration toast was shown.
		until(() -> imam.getStatus() == Imam.PROSTRATION);
		Host.idle(1000);
		assertEquals(v77, imam.getVerse());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.ProstrationDialog)));
		// The Play tap lets it go on to 22:78, and the loop brings it back to 22:77 still alive.
		click(R.id.ImageButton_Play);
		until(() -> v78.equals(MainActivity.getCurrentVerse()));
		until(() -> v77.equals(imam.getVerse()));
		assertTrue(imam.isAlive());
	}

	@Test
	public void mediaButtonsPlayPauseStopAndUnpluggingPauses() {
		QuranicVerse v = Quran.getVerse(1, 1);
		IOEssentials.write("a", QuranReciterList.AFASY.getFile(v), false);
		// The imam is proposed directly, with no activity, and the service is started by hand with
		// start id 1.
		DhikrImam.propose(new DhikrImam(new Dhikr(v), QuranReciterList.AFASY, null));
		// Ended before any start, it has no receiver to unregister.
		Robolectric.buildService(OnenessPathfinderAudioService.class).create().destroy();
		svc = Robolectric.buildService(OnenessPathfinderAudioService.class).create().startCommand(0, 1);
		until(() -> imam().getStatus() == Imam.RECITING);
		Host.idle(600);
		// Started again while reciting: the first watcher stops only the first start, which the second outlives.
		svc.startCommand(0, 2);
		until(() -> shadowOf(svc.get()).isStoppedBySelf());
		// The id passed to stopSelf is 1, the first start's.
		assertEquals(1, shadowOf(svc.get()).getStopSelfId());
		DhikrImam imam = imam();
		until(() -> imam.getStatus() == Imam.RECITING);
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(imam.isPaused());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertFalse(imam.isPaused());
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.idle(100);
		// Unplugging pauses the imam without ending it.
		assertTrue(imam.isPaused() && imam.isAlive());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		// STOP ends the imam even right after PLAY has revived it.
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(imam.isAlive());
	}

	private void launch(QuranicVerse v) {
		// MainActivity opens at the verse whose index is stored under currentVerseIndex.
		Host.prefs().edit().putInt("currentVerseIndex", v.getIndex()).commit();
		c = Host.launch(new Intent(Intent.ACTION_MAIN));
		a = c.get();
		until(() -> v.equals(MainActivity.getCurrentVerse()));
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	/** A tap on the swipe bar. */
	private void tap() {
		View bar = a.findViewById(R.id.SwipeNavigation);
		// A down and an up at the same point 9 ms apart form a still tap on the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** A media button, sent as the system does. */
	private void key(int code) {
		// The key event goes out as an ACTION_MEDIA_BUTTON broadcast; the 100 ms idle lets the
		// receiver run before the test checks state.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		Host.idle(100);
	}

	/** Runs the audio service the app asked Android to start, after ending the one it stopped first. */
	private void service() {
		// getNextStartedService() consumes the queued intent, so the next call waits for a new
		// start.
		until(() -> shadowOf(app).peekNextStartedService() != null);
		if (svc != null) {
			svc.destroy();
		}
		svc = Robolectric.buildService(OnenessPathfinderAudioService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private Notification notification() {
		// Id 111 is the recitation notification; an empty Notification stands in when none is
		// posted, so callers can read its fields without a null check.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
		return n != null ? n : new Notification();
	}

	private static DhikrImam imam() {
		// The oldest live imam, or null when none is alive.
		return Imam.getAliveImams().isEmpty() ? null : (DhikrImam) Imam.getAliveImams().get(0);
	}

	private static void until(BooleanSupplier condition) {
		// Any wait that lasts beyond 20 s of real time fails the test.
		assertTrue(Host.idleUntil(20000, condition));
	}
}
