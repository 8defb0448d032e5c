package info.meltanix.onenesspathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import info.meltanix.parse.ParseUtils;

/** Login on the first resume, settings saved on pause and pulled when the cloud's are newer. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	@Test
	public void logsInThenSavesOnPauseAndPullsOnlyNewerSettings() throws Exception {
		Host.serve(new File("stubs/www"));
		ParseUser user = new ParseUser();
		user.setUsername("user@test.example");
		user.setPassword("secret");
		user.put("emailVerified", true);
		user.signUp();
		SharedPreferences p = Host.prefs();
		p.edit().putInt("runCount", 1).putBoolean("reciterLoop", true).commit();

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ParseUtils.isDialogShowing());
		assertEquals(c.get().getString(R.string.login_title), shadowOf(d).getTitle());
		((EditText) d.findViewById(R.id.Emails)).setText("user@test.example");
		((EditText) d.findViewById(R.id.Password)).setText("secret");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to 60 s of real time, since login and loading run on other threads.
		assertTrue(Host.idleUntil(60000, () -> Host.verseShown(c.get()) && ParseUtils.isSuccessfulLogin()));

		c.pause();
		ParseObject cloud = ParseQuery.getQuery("OnenessPathfinder").whereEqualTo("user", user).getFirst();
		assertTrue(cloud.getBoolean("reciterLoop"));
		// lastSync holds the cloud copy's update time, and later resumes compare against it.
		assertEquals(cloud.getUpdatedAt().getTime(), p.getLong("lastSync", 0));

		// The cloud copy is not newer than the last sync: the local change stays and is saved.
		p.edit().putString("quranReciter", "Saad Al-Ghamdi").commit();
		resume(c);
		assertEquals("Saad Al-Ghamdi", p.getString("quranReciter", ""));
		c.pause();
		assertEquals("Saad Al-Ghamdi", cloud.getString("quranReciter"));

		// Another device saves later: its settings come in on resume.
		Thread.sleep(5);
		cloud.put("quranReciter", "Mishary Al-Afasy");
		cloud.put("reciterLoop", false);
		cloud.save();
		resume(c);
		assertEquals("Mishary Al-Afasy", p.getString("quranReciter", ""));
		assertFalse(p.getBoolean("reciterLoop", true));
		// Closes the activity, ends any recitation and takes the server offline for the next test.
		Host.end(c);
	}

	/** Resumes and waits until the browser is rebuilt from the resumed settings. */
	private static void resume(ActivityController<MainActivity> c) {
		ListAdapter before = MainActivity.getTextList().getAdapter();
		c.resume();
		// The browser gets a new adapter when rebuilt, so a changed instance marks the rebuild.
		assertTrue(Host.idleUntil(60000, () -> MainActivity.getTextList().getAdapter() != before));
	}
}
