/*
 * Drives MainActivity end to end under Robolectric, against files copied into a temporary folder
 * and served by Host. Each test starts with no meltanix folder on external storage and with
 * persistent login disabled. Preferences written before launch choose the run count, the open
 * texts, the mushaf or the update timing. The helpers pair each gesture with a wait: swipe and
 * spinner act and then call at, which polls MainActivity's current verse index. action opens the
 * go-to button's actions dialog, and select makes a selection and returns the dialog it opens.
 * tearDown ends whichever controller c holds last.
 */
package info.meltanix.onenesspathfinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.parse.ParseUtils;
import info.meltanix.quran.Quran;

/** The start, browsing, going to a verse, sharing and the text update. */
@RunWith(RobolectricTestRunner.class)
public class StartBrowseUpdateTest {

	/**
	 * The app's data folder; the tests check fonts and texts under its fonts and texts subfolders.
	 */
	private static final File M = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE, "meltanix");
	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000), used to age lastUpdateCheck.
	 */
	private static final long DAY = 86400000L;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each launch reassigns c and a, so tearDown ends only the latest controller.
	 */
	private ActivityController<MainActivity> c;
	private MainActivity a;
	private File www;

	@Before
	public void setUp() throws Exception {
		// With the folder removed, every test is a first run unless it writes files itself, as
		// updateCheck does.
		delete(M);
		// ParseUtilsTest shows that once this is called, initialize opens no login dialog, so no
		// such dialog covers the screens checked here.
		ParseUtils.disablePersistentLogin();
		// www is kept so that tests can change the served files between launches.
		www = Host.www(tmp.getRoot());
		Host.serve(www);
	}

	@After
	public void tearDown() {
		Host.end(c);
	}

	@Test
	public void firstRun() {
		pref().putString("openTexts", "0/1").commit();
		launch();
		for (String f : new String[]{"fonts/me_quran_volt_newmet.ttf", "fonts/Code2000.ttf", "texts/QuranUthmani.txt", "texts/QuranSimple.txt", "texts/QuranLiteral_en.txt"}) {
			assertTrue(f, new File(M, f).exists());
		}
		// The local index holds one line per text, five here.
		assertEquals(5, texts("Files.txt").length);
		// The adapter's toString is compared whole: the voweled Arabic verse, then each opened
		// text's title line and content, with blank lines between them.
		assertEquals("نَصُّ      مِثَالٍ      لِلسَّطْرِ      ١\n\nSample Translator:\n[en sample 1:1]\n\nArabic - Commentary:\n[ar sample 1:1]\n\n\n", list().getAdapter().toString());
		// dialog returns null when no shown dialog has that title, so this checks that the section
		// info dialog appeared.
		assertNotNull(dialog(R.string.SectionInfo));
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("SettingsWindow"));
	}

	@Test
	public void firstRunOffline() {
		// Offline on the very first run, nothing has been downloaded, so the activity is expected
		// to finish with the NO_INTERNET toast.
		Host.offline();
		launch();
		assertTrue(a.isFinishing() && ShadowToast.showedToast(a.getString(R.string.NO_INTERNET)));
	}

	@Test
	public void laterStartOffline() {
		launch();
		// relaunch serves again after Host.end, so this second launch runs unserved and must show
		// a verse from the files the first launch kept.
		Host.end(c);
		launch();
		assertTrue(Host.verseShown(a) && !a.isFinishing());
	}

	@Test
	public void browse() {
		pref().putInt("runCount", 1).putBoolean("diacriticFree", true).putInt("mushafFontSize", 18).commit();
		launch();
		// diacriticFree gives the bare letters; compare the voweled row in firstRun.
		assertEquals("نص        مثال        للسطر        ١", row(0).toString().trim());
		// Dragging from x=300 to x=0 moves forward to verse index 1; dragging from 0 to 300 moves
		// back.
		swipe(300, 0, 1);
		// The mushaf preference changes between swipes, and the next verse shown interleaves each
		// Arabic word with its literal English; no-break spaces are turned into plain spaces
		// before comparing.
		pref().putString("openMushaf", "QuranLiteral_en.txt").commit();
		swipe(0, 300, 0);
		Spanned s = (Spanned) row(0);
		assertEquals("نَصُّ  text  مِثَالٍ  example  لِلسَّطْرِ  for line  ١ 1", s.toString().replace('\u00a0', ' ').trim());
		assertEquals(0xFF29615A, s.getSpans(0, s.length(), ForegroundColorSpan.class)[1].getForegroundColor());
		assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
		swipe(0, 300, 0);
		// At index 0 a further back swipe cannot move (at(0) still holds) and plays exactly one
		// tone instead.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// Section position 1 starts at index 7 and has 286 verses, so verse position 254 lands on
		// 7 + 254 = 261.
		spinner(a.findViewById(R.id.SectionSpinner), 1, 7);
		assertEquals(286, ((Spinner) a.findViewById(R.id.VerseSpinner)).getCount());
		spinner(a.findViewById(R.id.VerseSpinner), 254, 261);
		// Positions count from 0, so position 102 is section 103, and the test expects the index
		// of its first verse.
		spinner(a.findViewById(R.id.SectionSpinner), 102, Quran.getVerse(103, 1).getIndex());
		// Of equal length, so the verse spinner keeps its adapter and does not fire.
		spinner(a.findViewById(R.id.SectionSpinner), 107, Quran.getVerse(108, 1).getIndex());
	}

	@Test
	public void goToVerseAndActions() {
		pref().putInt("runCount", 1).commit();
		launch();
		// The first similar verse listed for index 0 is index 1.
		action(R.id.Button_SimilarVerses);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		at(1);
		Host.idle(600);
		a.findViewById(R.id.ImageButton_GoToVerse).performLongClick();
		Dialog d = window("GoToVerseWindow");
		// The window's spinners do not move the current verse, so the verse stays at 1 until the
		// button is pressed; section position 1 with verse position 254 then gives 261, as in
		// browse.
		spinner(d.findViewById(R.id.Spinner_GoToSection), 1, 1);
		spinner(d.findViewById(R.id.Spinner_GoToVerse), 254, 1);
		d.findViewById(R.id.Button_GoToSelectedVerse).performClick();
		at(261);
		action(R.id.Button_SimilarVerses);
		// Index 261 has no similar verses, so only a toast answers.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.NoSimilarVerses)));
		action(R.id.Button_GoToVerse);
		// The reopened window preselects the current verse's position, 254.
		assertEquals(254, ((Spinner) window("GoToVerseWindow").findViewById(R.id.Spinner_GoToVerse)).getSelectedItemPosition());
	}

	@Test
	public void share() {
		pref().putInt("runCount", 1).putString("openTexts", "0").commit();
		launch();
		action(R.id.Button_Share);
		Dialog d = window("ShareTextWindow");
		((Spinner) d.findViewById(R.id.Spinner_ShareText)).setSelection(1);
		d.findViewById(R.id.Button_ShareText).performClick();
		// The shared text is the verse content, a blank line, then the section name, the verse
		// reference and the translator.
		String t = "[en sample 1:1]\n\nAl-Fatiha 1:1 (Sample Translator)";
		assertEquals(t, chosen());
		// The same text is also put on the clipboard.
		assertEquals(t, ((ClipboardManager) a.getSystemService(a.CLIPBOARD_SERVICE)).getText().toString());
		// The focus goes from one row's text to the other's, and stays there.
		text(0).requestFocus();
		text(1).requestFocus();
		Host.idle(100);
		assertTrue(text(1).isFocused() && !text(0).isFocused());
		// A handle dragged: the new selection's dialog replaces the first.
		Dialog first = select(1);
		// A new selection made while the first dialog is showing must dismiss that dialog.
		Selection.setSelection((Spannable) text(1).getText(), 1, 5);
		assertFalse(first.isShowing());
		ShareActionsDialog s = select(1);
		// Hadith search is disabled for row 1 but enabled for row 0, as the last assertion checks.
		assertFalse(s.searchHadith.isEnabled());
		s.share.performClick();
		// Characters 1 to 10 of "[en sample 1:1]" are "en sample", the text the share action
		// sends.
		assertEquals("en sample", chosen());
		select(1).search.performClick();
		// With no launcher activity known for the search app, search opens its market page.
		assertEquals("market://details?id=info.meltanix.ayahseeker", shadowOf(a).getNextStartedActivity().getDataString());
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "info.meltanix.ayahseeker";
		r.activityInfo.name = "Main";
		// Once a launcher entry exists for that package, search starts it with the selection as
		// the inputString extra.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(r.activityInfo.packageName), r);
		select(1).search.performClick();
		assertEquals("en sample", shadowOf(a).getNextStartedActivity().getStringExtra("inputString"));
		assertTrue(select(0).searchHadith.isEnabled());
	}

	@Test
	public void updateCheck() throws Exception {
		for (String f : new String[]{"Files.txt", "FileLengths.txt", "FileCompletenesses.txt"}) {
			// The bundled index files are copied in so that the app starts as an existing install,
			// and text 0 gets a stale three-byte body.
			IOEssentials.write(new String(Files.readAllBytes(new File("src/main/assets", f).toPath()), "UTF-8"), new File(M, "texts/" + f), false);
		}
		IOEssentials.write("old", new File(M, "texts/0"), false);
		// With a run count of 5, a check 29 days old leads to an update here; one 27 days old at
		// relaunch does not, because Files.txt stays at five lines although the served copy gains
		// a sixth.
		pref().putInt("runCount", 5).putString("openTexts", "0").putLong("lastUpdateCheck", System.currentTimeMillis() - 29 * DAY).commit();
		launch();
		assertEquals(5, texts("Files.txt").length);
		// The stale "old" copy is replaced by the served text 0, which is 112 bytes.
		assertEquals(112, new File(M, "texts/0").length());
		Host.idle(3000);
		// The dialog lists the served texts that the bundled index lacks.
		assertEquals("German - Transliteration - ?\nFrench - Word by word - Sample Word by Word", shadowOf(dialog(R.string.NewTexts)).getMessage().toString());
		IOEssentials.write("5;es;0;?\n", new File(www, "texts/Files.txt"), true);
		pref().putLong("lastUpdateCheck", System.currentTimeMillis() - 27 * DAY).commit();
		relaunch();
		assertEquals(5, texts("Files.txt").length);
	}

	@Test
	public void failedUpdate() throws Exception {
		File f = new File(www, "texts/Files.txt");
		byte[] index = Files.readAllBytes(f.toPath());
		// Without the served index, the first-run download fails, the activity closes with
		// NO_INTERNET and updateFailed is stored.
		f.delete();
		launch();
		assertTrue(a.isFinishing() && ShadowToast.showedToast(a.getString(R.string.NO_INTERNET)));
		assertTrue(Host.prefs().getBoolean("updateFailed", false));
		Files.write(f.toPath(), index);
		// lastUpdateCheck is set to now, yet after relaunch the flag is cleared and the index is
		// downloaded, so a stored failure is expected to force a new attempt whatever the check's
		// age.
		pref().putInt("runCount", 5).putLong("lastUpdateCheck", System.currentTimeMillis()).commit();
		relaunch();
		assertFalse(Host.prefs().getBoolean("updateFailed", true));
		assertEquals(5, texts("Files.txt").length);
	}

	private SharedPreferences.Editor pref() {
		return Host.prefs().edit();
	}

	private void launch() {
		c = Host.launch(null);
		a = c.get();
		// Gives the activity half a second of idling before any test reads its views.
		Host.idle(500);
	}

	/** Closes the activity and starts it again, online. */
	private void relaunch() throws Exception {
		Host.end(c);
		Host.serve(www);
		launch();
		assertTrue(Host.verseShown(a));
	}

	private String[] texts(String name) {
		return IOEssentials.readStrings(new File(M, "texts/" + name));
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.TextList);
	}

	private CharSequence row(int i) {
		// getView with a null view builds a new row each call; text() uses the laid-out child
		// instead, because focus and selection need the view on screen.
		return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.TextContent)).getText();
	}

	private AlertDialog dialog(int title) {
		// Returns the first shown dialog whose title matches, or null when none matches.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (a.getString(title).equals(shadowOf(d).getTitle())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private Dialog window(String tag) {
		// Idles first so that a fragment transaction just committed has run before the lookup by
		// tag.
		Host.idle(300);
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Taps the go-to button and then the actions dialog's button. */
	private void action(int id) {
		Host.idle(600);
		// A short click opens the actions dialog, and the latest dialog is expected to hold the
		// button with this id.
		a.findViewById(R.id.ImageButton_GoToVerse).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Host.idle(300);
	}

	private String chosen() {
		return ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Selects the row's characters 1 to 10 and returns the dialog this opens. */
	private ShareActionsDialog select(int row) {
		Host.idle(100);
		Selection.setSelection((Spannable) text(row).getText(), 1, 10);
		// The dialog opened by the selection is expected to be the latest one shown.
		return (ShareActionsDialog) ShadowDialog.getLatestDialog();
	}

	private TextView text(int row) {
		return (TextView) list().getChildAt(row).findViewById(R.id.TextContent);
	}

	private void swipe(float from, float to, int verse) {
		View v = a.findViewById(R.id.SwipeNavigation);
		// Both events are at y=5, with the down at time 0 and the up at 9 ms: a quick horizontal
		// drag across the swipe bar.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, to, 5, 0));
		at(verse);
	}

	private void spinner(View s, int pos, int verse) {
		((Spinner) s).setSelection(pos);
		at(verse);
	}

	private void at(int verse) {
		// The test fails if the verse index is not reached within 10 s; the extra 500 ms lets the
		// screen finish updating.
		assertTrue(Host.idleUntil(10000, () -> MainActivity.getCurrentVerse().getIndex() == verse));
		Host.idle(500);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because File.delete removes only empty directories.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}
}
