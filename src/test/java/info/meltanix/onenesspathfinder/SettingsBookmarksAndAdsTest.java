/*
 * Covers the settings window, the texts tab, the audio package download service, the two
 * workspaces, bookmarks, and the ads, rate prompt and links of MainActivity under Robolectric.
 * Every test starts from the preferences set in setUp, with text 0 open in the main workspace and
 * a mushaf file and text 1 in the alternate one, and ends through Host.end(). Windows are found as
 * dialog fragments by their tag, rows() reads the text list as shown, and loaded() waits out the
 * loading dialog that each change to the open texts brings up.
 */
package info.meltanix.onenesspathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.parse.ParseUtils;
import info.meltanix.quran.Quran;
import info.meltanix.quran.bookmark.QuranicBookmarkManager;
import info.meltanix.quran.text.QuranicText;

/** Bookmarks, settings, audio download, workspaces, ads and links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBookmarksAndAdsTest {

	private ActivityController<MainActivity> c;

	@Before
	public void setUp() throws Exception {
		Host.serve(new File("stubs/www"));
		ParseUtils.disablePersistentLogin();
		// Open texts are stored as ids joined by "/", as the later "0/2" and "2/0" checks show;
		// keys ending in _alt belong to the alternate workspace.
		Host.prefs().edit().putInt("runCount", 1).putString("openTexts", "0")
				.putString("openMushaf_alt", "QuranLiteral_en.txt").putString("openTexts_alt", "1").commit();
	}

	@After
	public void tearDown() {
		Host.end(c);
	}

	private View view(int id) {
		return c.get().findViewById(id);
	}

	private Dialog window(String tag) {
		// When no fragment has the tag, the lookup gives null and this throws a
		// NullPointerException.
		return ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private Dialog settings() {
		view(R.id.ImageButton_Settings).performClick();
		// The 300 ms idle lets the fragment transaction run so the window exists.
		Host.idle(300);
		return window("SettingsWindow");
	}

	private String rows() {
		ListView l = (ListView) view(R.id.TextList);
		String s = "";
		// Builds each row through the adapter and joins the TextContent texts with "|"; with no
		// adapter the result is empty.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.TextContent)).getText() + "|";
		}
		return s;
	}

	private static void select(Dialog d, int spinner, int position) {
		((Spinner) d.findViewById(spinner)).setSelection(position);
	}

	/** Sets every control of the general and texts tabs and checks the keys they write. */
	private static void checkControls(Dialog d, String suffix) {
		// Pairs of spinner id and position, read two at a time by the loop below.
		int[] spinners = {R.id.Spinner_Mushaf, 4, R.id.Spinner_MushafFontSize, 0, R.id.Spinner_TextFontSize, 6,
				R.id.Spinner_QuranReciter, 1, R.id.Spinner_TextReciter, 1};
		for (int i = 0; i < spinners.length; i += 2) {
			select(d, spinners[i], spinners[i + 1]);
		}
		((CheckBox) d.findViewById(R.id.CheckBox_ReciterLoop)).setChecked(true);
		((CheckBox) d.findViewById(R.id.CheckBox_KeepClosedTextsOnDevice)).setChecked(false);
		Host.idle(300);
		Map<String, ?> p = Host.prefs().getAll();
		// The suffix is "" for the main workspace and "_alt" for the alternate. Traced: mushaf
		// position 4 writes QuranSimple.txt with diacriticFree true, font positions 0 and 6 write
		// 18 and 26, and reciter position 1 writes the names expected below.
		String[] keys = {"openMushaf", "diacriticFree", "mushafFontSize", "textFontSize", "quranReciter", "textReciter", "reciterLoop"};
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = p.get(keys[i] + suffix);
		}
		assertEquals(Arrays.asList("QuranSimple.txt", true, 18, 26, "Saad Al-Ghamdi",
				"Ibrahim Walk (English | Sahih International)", true), Arrays.asList(values));
		// keepClosedTextsOnDevice has no suffix, so one value serves both workspaces.
		assertEquals(false, p.get("keepClosedTextsOnDevice"));
	}

	private static String ids(DragSortListView l) {
		String s = "";
		for (int i = 0; i < l.getInputAdapter().getCount(); i++) {
			// Concatenates the text ids in list order, "02" for texts 0 and 2.
			s += ((QuranicText) l.getInputAdapter().getItem(i)).getIdentifier().getID();
		}
		return s;
	}

	private static void addRemove(DragSortListView l, int row) {
		// The AddRemove button opens or closes the text of that row, and each change reloads the
		// open texts.
		l.getInputAdapter().getView(row, null, l).findViewById(R.id.AddRemove).performClick();
		loaded();
	}

	/** Waits, as the user must, while the app's loading dialog reloads the open texts. */
	private static void loaded() {
		// The latest dialog at the moment of the call must be the loading dialog; the wait fails
		// after 10 s.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(Host.idleUntil(10000, () -> !loading.isShowing()));
	}

	@Test
	public void settingsWriteKeysAndTheTextsTabOpensClosesAndReordersTexts() throws Exception {
		c = Host.launch(new Intent());
		Dialog d = settings();
		checkControls(d, "");
		DragSortListView list = (DragSortListView) d.findViewById(R.id.TextSettingsView);
		select(d, R.id.Language, 2);
		assertEquals("03", ids(list)); // "de" and the open text
		select(d, R.id.Language, 0);
		select(d, R.id.Type, 1);
		assertEquals("02", ids(list)); // translations
		// Row 1 is text 2, which opens after text 0.
		addRemove(list, 1);
		assertEquals("0/2", Host.prefs().getString("openTexts", null));
		// The drop listener is private in DragSortListView, so reflection calls it as a finished
		// drag from row 1 to row 0 would.
		Field drop = DragSortListView.class.getDeclaredField("mDropListener");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(list)).drop(1, 0);
		loaded();
		assertEquals("2/0", Host.prefs().getString("openTexts", null));
		// Row 1 is now text 0, and closing it leaves only text 2.
		addRemove(list, 1);
		assertEquals("2", Host.prefs().getString("openTexts", null));
		d.dismiss();
		// After the window closes, the list shows the translation sample and no English sample.
		assertTrue(Host.idleUntil(20000, () -> rows().contains("[tr sample 1:1]") && !rows().contains("[en sample")));
		// Text 0 is closed, so the first row now comes from the diacritic-free mushaf chosen in
		// checkControls().
		assertTrue(rows().startsWith("نص ")); // the diacritic-free Simple mushaf
	}

	private static ServiceController<OnenessPathfinderAudioDownloadService> run(Intent intent) {
		// Builds the download service with the app's intent and starts it with id 1.
		return Robolectric.buildService(OnenessPathfinderAudioDownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void audioPackageDownloadAndItsStop() {
		c = Host.launch(new Intent());
		Dialog d = settings();
		select(d, R.id.Sections, 1);
		d.findViewById(R.id.AudioDownload).performClick();
		ShadowApplication app = shadowOf(c.get().getApplication());
		Intent intent = app.getNextStartedService();
		// Section position 1 is section 1, sent with the default reciter's name.
		assertEquals("Mishary Al-Afasy 1", intent.getStringExtra("reciter") + " " + intent.getIntExtra("section", 0));
		ServiceController<OnenessPathfinderAudioDownloadService> one = run(intent);
		String finished = c.get().getString(R.string.DownloadFinished);
		// Host.idleUntil() copies each new toast into Host.toasts, where the finish message is
		// looked for.
		assertTrue(Host.idleUntil(20000, () -> Host.toasts.contains(finished)));
		// Section 1 leaves seven audio files in the reciter's folder.
		assertEquals(7, new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/audio/Alafasy").list().length);
		assertTrue(shadowOf(one.get()).isStoppedBySelf());

		// All sections: a second press stops the service, and Android destroys it.
		select(d, R.id.Sections, 0);
		d.findViewById(R.id.AudioDownload).performClick();
		// The intent is only peeked, so the stop request that follows is the next queued service
		// event.
		ServiceController<OnenessPathfinderAudioDownloadService> all = run(app.peekNextStartedService());
		d.findViewById(R.id.AudioDownload).performClick();
		assertNotNull(app.getNextStoppedService());
		// Destroying it as Android would must make the service stop itself.
		all.destroy();
		assertTrue(Host.idleUntil(5000, () -> shadowOf(all.get()).isStoppedBySelf()));
		Host.idle(500);
		// Only the earlier finish toast exists; the stopped download shows none of its own.
		assertEquals(1, Host.toasts.stream().filter(t -> t.equals(finished)).count());
	}

	@Test
	public void workspaceToggleShowsTheAlternateMushafTextsAndSettings() {
		c = Host.launch(new Intent());
		// The main workspace shows the English sample of text 0.
		assertTrue(rows().contains("[en sample 1:1]"));
		view(R.id.ImageButton_Workspace).performClick();
		// The toggle loads the alternate workspace's mushaf and texts, which may take up to 30 s.
		assertTrue(Host.idleUntil(30000, () -> rows().contains("[ar sample 1:1]") && rows().contains("example")));
		assertFalse(rows().contains("[en sample"));
		assertEquals(R.drawable.settings_alt, shadowOf(view(R.id.ImageButton_Workspace).getBackground()).getCreatedFromResId());
		// Settings in the alternate workspace write only _alt keys, so the main mushafFontSize key
		// is never created.
		checkControls(settings(), "_alt");
		assertFalse(Host.prefs().contains("mushafFontSize"));
	}

	private void checkBookmarked(boolean bookmarked) {
		assertEquals(bookmarked ? R.drawable.bookmarked : R.drawable.bookmarks,
				shadowOf(view(R.id.ImageButton_Bookmarks).getBackground()).getCreatedFromResId());
	}

	@Test
	public void bookmarksAreAddedListedRemovedAndKept() throws Exception {
		File file = QuranicBookmarkManager.getBookmarkListFile("default");
		// A bookmark line is a verse index and a note joined by "|".
		IOEssentials.write("2|old", file, false); // verse 1:3
		c = Host.launch(new Intent());
		View button = view(R.id.ImageButton_Bookmarks);

		// Tap: the window lists the file's bookmark; its tap moves the browser there.
		button.performClick();
		Host.idle(600);
		ShadowAlertDialog window = shadowOf((AlertDialog) window("BookmarksWindow"));
		// Each item shows the verse in long notation and its note on the next line.
		assertEquals(Quran.getVerse(2).toLongNotationString() + "\nold", window.getItems()[0].toString());
		window.clickOnItem(0);
		assertTrue(Host.idleUntil(10000, () -> Quran.getVerse(2).equals(MainActivity.getCurrentVerse())));
		checkBookmarked(true);

		// Long press on a bookmarked verse removes it; a tap then finds none.
		button.performLongClick();
		Host.idle(600);
		checkBookmarked(false);
		button.performClick();
		Host.idle(600);
		// With no bookmark left, the tap gives only the NoBookmark toast.
		assertEquals(c.get().getString(R.string.NoBookmark), Host.toasts.get(Host.toasts.size() - 1));

		// Long press adds it again, with the note typed in its dialog.
		button.performLongClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView()).setText("new note");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		// The file's first line now holds the same verse with the new note.
		assertEquals("2|new note", IOEssentials.readStrings(file)[0]);

		// Kept across a restart: onPause moves the list from the file into preferences.
		Host.end(c);
		assertFalse(file.exists());
		assertEquals("2|new note", Host.prefs().getString("bookmarks", null));
		// Host.end() took the server offline, so it is started again before the relaunch.
		Host.serve(new File("stubs/www"));
		c = Host.launch(new Intent());
		// After the relaunch the browser is back on 1:3 and its bookmark is shown.
		assertTrue(Host.idleUntil(10000, () -> Quran.getVerse(2).equals(MainActivity.getCurrentVerse())));
		checkBookmarked(true);
	}

	private String clickedIntent(View v) {
		v.performClick();
		Host.idle(100);
		// Takes the activity the click started, so each call sees its own intent.
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void adsRatePromptLinksAndTheAdFreeKey() {
		// A run count of 11 brings the ad view and the rate prompt.
		Host.prefs().edit().putInt("runCount", 11).commit();
		c = Host.launch(new Intent());
		assertTrue(((RelativeLayout) view(R.id.DfpAD)).getChildAt(0) instanceof PublisherAdView);
		String rateApp = c.get().getString(R.string.RATEAPP);
		// The rate prompt is not shown at launch; it appears only after the 3.5 s idle.
		assertNotEquals(rateApp, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.idle(3500);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rateApp, shadowOf(rate).getMessage().toString());
		// The rate button and the title icon both open the market page of this package.
		String market = "market://details?id=" + c.get().getPackageName();
		assertEquals(market, clickedIntent(rate.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertEquals("http://apps.example", clickedIntent(view(R.id.title_bar_website)));
		assertEquals(market, clickedIntent(view(R.id.title_icon)));
		// The stand-in interstitial never loads, so closing after the 3rd run shows none.
		Host.end(c);
		// No interstitial was shown, so its last-run key is never written.
		assertFalse(Host.prefs().contains("InterstitialLastRun"));

		// Installing a package with the ad-free name removes the ad: the ad layout of a newly
		// created activity has no children.
		PackageInfo key = new PackageInfo();
		key.packageName = "info.meltanix.adfree";
		shadowOf(c.get().getPackageManager()).installPackage(key);
		c = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(0, ((RelativeLayout) view(R.id.DfpAD)).getChildCount());
	}
}
