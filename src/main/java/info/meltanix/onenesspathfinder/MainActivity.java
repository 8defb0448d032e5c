/*
 * Runs the main reading screen, which shows one verse in the selected mushaf plus the open texts
 * of the active workspace, moved between by section and verse spinners, swipes and dialogs, and
 * which drives recitation through the first alive DhikrImam and an audio service. On each resume,
 * resume syncs preferences from Parse, readyTexts checks fonts, text indexes and mushaf files on a
 * background thread and then starts UpdateTexts, and afterTextsReady polls until textsReady is set
 * before positioning the display. A position change goes setPosition, then setBrowser and the
 * spinner listeners, then refreshVerse, then refreshBrowser, which installs a TextListAdapter and
 * clears busy. State is shared through static fields and SharedPreferences, where every workspace
 * setting exists twice, with an "_alt" key for the alternate workspace. followImam polls the imam
 * on its own thread while the activity runs, and onPause saves scroll position, bookmarks and the
 * cloud record.
 */
package info.meltanix.onenesspathfinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.core.essentials.LanguageEssentials;
import info.meltanix.core.essentials.LocaleEssentials;
import info.meltanix.core.essentials.StringEssentials;
import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.core.toolkit.ArabicUtilities;
import info.meltanix.core.ui.ActivitySwipeDetector;
import info.meltanix.core.ui.listeners.DebouncedOnClickListener;
import info.meltanix.core.ui.listeners.DebouncedOnLongClickListener;
import info.meltanix.parse.ParseUtils;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranConstants;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.quran.bookmark.QuranicBookmark;
import info.meltanix.quran.bookmark.QuranicBookmarkList;
import info.meltanix.quran.bookmark.QuranicBookmarkManager;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextIdentifier;
import info.meltanix.quran.text.QuranicTextList;
import info.meltanix.quran.text.QuranicTextManager;
import info.meltanix.salat.recitation.Dhikr;
import info.meltanix.salat.recitation.QuranReciter;
import info.meltanix.salat.recitation.QuranReciterList;
import info.meltanix.salat.recitation.imam.DhikrImam;
import info.meltanix.salat.recitation.imam.Imam;

import java.io.File;
import java.util.ArrayList;

/**
 * Besides the lifecycle, the class answers GoToVerseWindow through onGoToVerse, SettingsWindow
 * through onSettingsChanged, and the swipe detector attached to the navigation bar in
 * initListeners through its gesture overrides. Every piece of recitation logic looks up the imam
 * the same way: the first entry of Imam.getAliveImams(), cast to DhikrImam, or null when the list
 * is empty.
 */
public class MainActivity extends FragmentActivity implements GoToVerseWindow.GoToVerseListener,
		SettingsWindow.SettingsListener,
		ActivitySwipeDetector.SwipeInterface {

	/**
	 * Both typefaces start as Typeface.DEFAULT in onCreate and are replaced on the UI thread once
	 * readyTexts has verified and loaded the font files; other classes read them through the
	 * static getters.
	 */
	private static Typeface typeFace_Text;
	private static Typeface typeface_Quran;
	/**
	 * A single editor is created in onCreate and reused for every write in the class, from the UI
	 * thread and from background threads alike; some paths use commit and others apply.
	 */
	protected static SharedPreferences pref;
	protected static SharedPreferences.Editor editor;
	/**
	 * Static so that getTextList can hand the list to other classes without a reference to the
	 * activity.
	 */
	private static ListView textList;
	private Spinner verseSpinner;
	private Spinner sectionSpinner;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton bookmarksButton;
	private ImageButton settingsButton;
	private ImageButton goToVerseButton;
	private ImageButton workspaceButton;
	private ProgressDialog mDialog;
	protected static ShareTextOP shareText;
	/**
	 * Rebuilt in onCreate and again in every resume, serialised into the "bookmarks" preference in
	 * onPause and also written to the "default" bookmark file each time it changes.
	 */
	protected static QuranicBookmarkList bookmarkList;
	/**
	 * False while UpdateTexts rebuilds the text list. refreshVerse and setPosition do nothing
	 * while it is false, afterTextsReady keeps polling, and the settings waiter thread keeps its
	 * dialog open.
	 */
	private boolean textsReady = false;
	private static Context context;
	private Vibrator vibrator;
	private Handler handler;
	/**
	 * Starts true, is set false in resume and true again in onPause. The followImam loop runs only
	 * while it is false, and setPosition and rateApp skip showing dialogs while it is true.
	 */
	protected static volatile boolean activityStopped = true;
	/**
	 * True from the start of a text rebuild until UpdateTexts finishes; while it is set,
	 * followImam does not move the display to the imam's verse.
	 */
	private volatile boolean textUpdate = false;
	/**
	 * Set when a navigation starts and cleared only in refreshBrowser once the new adapter is
	 * installed. While it is set, swipes and taps on the navigation bar are ignored, and
	 * followImam shows no RESUME hint.
	 */
	private boolean busy = false;
	/**
	 * Records whether the recitation was already paused when the settings window opened, so that
	 * onSettingsChanged does not revive a recitation the user had paused.
	 */
	private volatile boolean pausedBeforeSettingsWindow = false;
	protected static FragmentManager fragmentManager;
	/**
	 * Read from preferences in onCreate and raised by one only after a resumed session has lasted
	 * 5 s. The thresholds used are: 0 or less triggers the first-run work, more than 3 enables the
	 * interstitial and the new-texts dialog, below 7 shows the pause hint, and exactly 11 shows
	 * the rating prompt.
	 */
	private int runCount;
	private InterstitialAd interstitial = null;

	private PublisherAdView adView;
	/**
	 * Set by refreshVerse from the spinner positions and read from the followImam thread, which is
	 * why it is volatile. It stays null until the first refreshVerse runs.
	 */
	private static volatile QuranicVerse currentVerse = null;
	/**
	 * Set false when a section-long recitation adds FLAG_KEEP_SCREEN_ON; followImam clears the
	 * flag and sets this true again once no imam remains.
	 */
	private boolean screenFlagCleared = true;
	/**
	 * Time of the last touch on the list or the navigation bar. followImam shows the bar's hint
	 * text only within 666 ms of it and blanks the bar after that.
	 */
	private volatile long lastTouch = 0;
	private ParseObject parseObject;
	/**
	 * The single polling thread started by followImam; it is kept so that a second call can see
	 * that a thread is still alive.
	 */
	private Thread followThread;

	@Override
	public void onDestroy() {
		// The ad view is torn down first. An interstitial is shown only after more than 3 runs,
		// when one has loaded, and when at least 86,400,000 ms (24 h) have passed since the last
		// showing. Example: last shown 23 h ago gives 82,800,000 ms, which is below the limit, so
		// nothing is shown. The new timestamp is committed before show.
		destroyAd();
		if (runCount > 3 && interstitial != null && interstitial.isLoaded() &&
				System.currentTimeMillis() - pref.getLong("InterstitialLastRun", 0) >= 86400000L) {
			editor.putLong("InterstitialLastRun", System.currentTimeMillis());
			editor.commit();
			interstitial.show();
		}
		super.onDestroy();
	}

	/**
	 * The view is removed from its parent before destroy, so the layout no longer holds a
	 * destroyed ad.
	 */
	private void destroyAd() {
		if (adView != null) {
			ViewGroup parent = (ViewGroup) adView.getParent();
			if (parent != null) {
				parent.removeView(adView);
			}
			adView.destroy();
		}
	}

	public static ListView getTextList() {
		return textList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before super.onCreate and setContentView, because
		// Android rejects feature requests once content has been added; the result tells whether
		// the custom title layout can be installed.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if ( customTitleSupported ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

			// -1000 marks a failed lookup. The title container id is read by reflection from the
			// platform's internal R class, and when the field is absent the exception is printed
			// and the container keeps its default padding.
			int titleId = -1000;
			try {
				titleId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (titleId != -1000) {
				ViewGroup titleContainer = (ViewGroup) getWindow().findViewById(titleId);
				if (titleContainer != null) {
					titleContainer.setPadding(0,0,0,0);
				}
			}
		}

		// Placeholders until readyTexts loads the downloaded fonts; views built before then use
		// the default face.
		typeface_Quran = Typeface.DEFAULT;
		typeFace_Text = Typeface.DEFAULT;

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The static context must be set before anything reads it, which includes the isAdFree
		// check a few lines below.
		MainActivity.setContext(this);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		bookmarkList = new QuranicBookmarkList();
		editor = pref.edit();

		runCount = pref.getInt("runCount", 0);

		textList = (ListView) findViewById(R.id.TextList);
		sectionSpinner = (Spinner) findViewById(R.id.SectionSpinner);
		verseSpinner = (Spinner) findViewById(R.id.VerseSpinner);
		playButton = (ImageButton) findViewById(R.id.ImageButton_Play);
		stopButton = (ImageButton) findViewById(R.id.ImageButton_Stop);
		bookmarksButton = (ImageButton) findViewById(R.id.ImageButton_Bookmarks);
		settingsButton = (ImageButton) findViewById(R.id.ImageButton_Settings);
		goToVerseButton = (ImageButton) findViewById(R.id.ImageButton_GoToVerse);
		workspaceButton = (ImageButton) findViewById(R.id.ImageButton_Workspace);

		handler = new Handler();

		// Must follow the findViewById calls, since every listener is attached to a field filled
		// above.
		initListeners();

		// A stored reciter name ending with the checked suffix is replaced by the default reciter
		// name and committed straight away, before any recitation can read it.
		if (pref.getString("quranReciter", "").endsWith("Al-Juhaynee")) {
			editor.putString("quranReciter", "Mishary Al-Afasy");
			editor.commit();
		}

		// Ads are set up only when the app is not ad-free. The banner is added to its layout and
		// loaded, and the interstitial is requested now so that onDestroy can show it if it is
		// loaded by then.
		if (!SystemEssentialsAndroid.isAdFree(context)) {
			RelativeLayout AdLayout = (RelativeLayout) findViewById(R.id.DfpAD);
			adView = new PublisherAdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSizes(AdSize.SMART_BANNER);

			// When a banner tap leaves the app, the current recitation is paused so that it does
			// not keep playing in the background.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLeftApplication() {
					DhikrImam imam = null;
					if (adView != null) {
						if (Imam.getAliveImams().size() > 0) {
							imam = (DhikrImam) Imam.getAliveImams().get(0);
						}
						if (imam != null) {
							imam.pause();
						}
					}
				}
			});

			AdLayout.addView(adView);
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			AdRequest interstitialRequest = new AdRequest.Builder().build();
			interstitial.loadAd(interstitialRequest);
		}
	}

	public static Typeface getTypeFace_Text() {
		return typeFace_Text;
	}

	public static Typeface getTypeFace_Quran() {
		return typeface_Quran;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * The go-to-verse item is consumed without any action; every other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.Button_GoToVerse:
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Does all checking and downloading on a new thread and touches the UI only through
	 * runOnUiThread. It works in four stages: fonts, text index files, the periodic text update,
	 * and mushaf files. Each failure posts a toast and finish, but the thread itself keeps going;
	 * only the update and mushaf stages check isFinishing to skip their work. When every stage
	 * succeeds, the typefaces are loaded and UpdateTexts is started, which eventually sets
	 * textsReady.
	 */
	private void readyTexts() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				final File quranFont = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/me_quran_volt_newmet.ttf");
				final File textFont = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/Code2000.ttf");
				boolean fontInstallationFailed = false;

				// A font counts as installed only when its file exists and has exactly the
				// expected byte length; a missing, truncated or different file is downloaded
				// again.
				if (!quranFont.exists() || !textFont.exists() || quranFont.length() != 459976L || textFont.length() != 8377000L) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.DownloadingFonts), Toast.LENGTH_SHORT).show();

						}
					});

					// For each font, the partial file and any stale zip are deleted first. The
					// primary URL is tried, and because of the || the mirror is tried only when
					// the primary fails. The zip is unpacked into the fonts folder and then
					// deleted on both paths.
					if (!quranFont.exists() || quranFont.length() != 459976L) {
						quranFont.delete();
						File quranFontZip = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/me_quran_volt_newmet.zip");
						quranFontZip.delete();
						if (IOEssentials.download(quranFontZip, IOEssentials.toURL("https://fonts.example/Fonts/me_quran_volt_newmet.zip")) ||
								IOEssentials.download(quranFontZip, IOEssentials.toURL("https://fonts-mirror.example/Fonts/me_quran_volt_newmet.zip"))) {
							IOEssentials.unzip(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/me_quran_volt_newmet.zip",
									IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/");
							quranFontZip.delete();
						} else {
							quranFontZip.delete();
							fontInstallationFailed = true;
						}
					}

					// The text font is skipped once the Quran font has failed, since the activity
					// is about to finish anyway.
					if (!fontInstallationFailed && (!textFont.exists() || textFont.length() != 8377000L)) {
						textFont.delete();
						File textFontZip = new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/Code2000.zip");
						textFontZip.delete();
						if (IOEssentials.download(textFontZip, IOEssentials.toURL("https://fonts.example/Fonts/Code2000.zip")) ||
								IOEssentials.download(textFontZip, IOEssentials.toURL("https://fonts-mirror.example/Fonts/Code2000.zip"))) {
							IOEssentials.unzip(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/Code2000.zip",
									IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/fonts/");
							textFontZip.delete();
						} else {
							textFontZip.delete();
							fontInstallationFailed = true;
						}
					}

					if (fontInstallationFailed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
								MainActivity.this.finish();
							}
						});
					}
				}

				if (!quranFont.exists() || !textFont.exists() || quranFont.length() != 459976L || textFont.length() != 8377000L) {
					// Runs the same length test again after the downloads. If the files are still
					// invalid, the failure is blamed on connectivity first and then on free
					// external storage below 20, in the units returned by
					// getFreeSpaceOnExternalStorage. If neither applies, the flow goes on and the
					// typeface loading below reports the problem.
					if (!IOEssentials.gotInternetConnection()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
								MainActivity.this.finish();

							}
						});
					} else if (SystemEssentialsAndroid.getFreeSpaceOnExternalStorage() < 20) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_STORAGE_EXT), Toast.LENGTH_LONG).show();
								MainActivity.this.finish();

							}
						});
					}
				}

				boolean success = true;
				boolean forceUpdate = false;

				// On the first run, or when any index file is missing, the three index files
				// bundled with the app are copied into the text folder and an update check is
				// forced.
				if (runCount <= 0 || !QuranicTextManager.getTextFile("Files.txt").exists() ||
						!QuranicTextManager.getTextFile("FileLengths.txt").exists() ||
						!QuranicTextManager.getTextFile("FileCompletenesses.txt").exists()) {
					IOEssentials.write(IOEssentialsAndroid.readString("Files.txt", MainActivity.getContext()),
							QuranicTextManager.getTextFile("Files.txt"), false);
					IOEssentials.write(IOEssentialsAndroid.readString("FileLengths.txt", MainActivity.getContext()),
							QuranicTextManager.getTextFile("FileLengths.txt"), false);
					IOEssentials.write(IOEssentialsAndroid.readString("FileCompletenesses.txt", MainActivity.getContext()),
							QuranicTextManager.getTextFile("FileCompletenesses.txt"), false);
					forceUpdate = true;
				}

				// The update check runs when 4 weeks have passed (4 × 7 × 24 × 60 × 60 × 1000 =
				// 2,419,200,000 ms), when it is forced, or when the previous attempt failed. It is
				// skipped once the activity is finishing.
				final long lastUpdateCheck = pref.getLong("lastUpdateCheck", 0);
				long now = System.currentTimeMillis();
				if (!MainActivity.this.isFinishing() &&
						((now - lastUpdateCheck >= 4 * 7L * 24 * 60 * 60 * 1000) || forceUpdate || pref.getBoolean("updateFailed", false))) {
					if (IOEssentials.gotInternetConnection()) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.UPDATING), Toast.LENGTH_SHORT).show();
							}
						});

						// The number of entries in the index is taken before the update, so that
						// entries added by the update can be reported as new texts.
						int textsCount = IOEssentials.readStrings(QuranicTextManager.getTextFile("Files.txt")).length;

						// Connectivity is checked again because it may have dropped since the
						// first check. When it has, the activity finishes only if the previous
						// update had also failed; otherwise the existing files are used.
						if (!IOEssentials.gotInternetConnection()) {
							if (pref.getBoolean("updateFailed", false)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
										MainActivity.this.finish();
									}
								});
							}
						} else if (QuranicTextManager.updateTextsFile() && QuranicTextManager.updateTextLengthsFile() &&
								QuranicTextManager.updateTextCompletenessesFile()) {
							// Reached only when all three index updates succeed; the &&
							// short-circuits, so a failed index file skips the ones after it. The
							// check time is recorded, the failure flag is cleared, and then every
							// open text of the active workspace is updated.
							editor.putLong("lastUpdateCheck", System.currentTimeMillis());
							editor.putBoolean("updateFailed", false);
							editor.apply();

							String[] openTexts;
							String savedOpenTexts = "";
							if (pref.getBoolean("alternateWorkspace", false)) {
								savedOpenTexts = pref.getString("openTexts_alt", "");
							} else {
								savedOpenTexts = pref.getString("openTexts", "");
							}
							// The saved open texts are one string with "/" between names, as
							// written by UpdateTexts; an empty string means no texts are open.
							if (!savedOpenTexts.isEmpty()) {
								openTexts = savedOpenTexts.split("/");
								for (int i = 0; i < openTexts.length; i++) {
									QuranicTextManager.updateText(openTexts[i]);
								}
							}

							// Entries from the old count onward are treated as new. Example: 120
							// entries before and 123 after give three names, at indices 120 to
							// 122, each shown through its QuranicTextIdentifier. The dialog
							// appears only after run 3 and is posted 2500 ms later on a handler
							// made on the UI thread.
							if (runCount > 3) {
								String[] fileNames = IOEssentials.readStrings(QuranicTextManager.getTextFile("Files.txt"));
								final String[] newTexts = new String[fileNames.length - textsCount];
								for (int i = textsCount; i < fileNames.length; i++) {
									newTexts[i - textsCount] = new QuranicTextIdentifier(fileNames[i]).toString();
								}

								if (newTexts.length > 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												public void run() {
													AlertDialog alert = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this))
															.setTitle(getString(R.string.NewTexts))
															.setMessage(StringEssentials.glue(newTexts, "\n"))
															.setIcon(android.R.drawable.ic_dialog_info)
															.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

																public void onClick(DialogInterface dialog, int whichButton) {
																}
															}).show();
													((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
													alert.show();
												}
											}, 2500);
										}
									});
								}
							}
						} else {
							// On a failed index update, updateFailed is committed so that the next
							// launch retries regardless of the 4-week interval, and the activity
							// finishes.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editor.putBoolean("updateFailed", true);
									editor.commit();
									Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
									MainActivity.this.finish();
								}
							});
						}
					}
				}

				// The three mushaf files are checked by exact byte length and, when online, each
				// invalid one is fetched with updateMushaf. Any failed fetch clears success.
				// Without a connection nothing is fetched and success stays true.
				File lit = QuranicTextManager.getTextFile("QuranLiteral_en.txt");
				File uth = QuranicTextManager.getTextFile("QuranUthmani.txt");
				File sim = QuranicTextManager.getTextFile("QuranSimple.txt");

				if (!MainActivity.this.isFinishing() &&
						(!lit.exists() || lit.length() != 2245514L || !uth.exists() || uth.length() != 1353500L
								|| !sim.exists() || sim.length() != 1327736L)) {
					if (IOEssentials.gotInternetConnection()) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.DownloadingMushaf), Toast.LENGTH_SHORT).show();

							}
						});

						if (!lit.exists() || lit.length() != 2245514L) {
							if (!QuranicTextManager.updateMushaf("QuranLiteral_en.txt")) {
								success = false;
							}
						}
						if (!sim.exists() || sim.length() != 1327736L) {
							if (!QuranicTextManager.updateMushaf("QuranSimple.txt")) {
								success = false;
							}
						}
						if (!uth.exists() || uth.length() != 1353500L) {
							if (!QuranicTextManager.updateMushaf("QuranUthmani.txt")) {
								success = false;
							}
						}
					}
				}

				// On success, the typefaces are created on the UI thread before UpdateTexts
				// starts, so the list built after that uses them. A font that fails to load shows
				// FontProblem and keeps its previous typeface.
				if (!success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.getContext(), getResources().getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
							MainActivity.this.finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								typeface_Quran = Typeface.createFromFile(quranFont);
							} catch (Exception e) {
								Toast.makeText(getContext(), getString(R.string.FontProblem), Toast.LENGTH_LONG).show();
							}
							try {
								typeFace_Text = Typeface.createFromFile(textFont);
							} catch (Exception e) {
								Toast.makeText(getContext(), getString(R.string.FontProblem), Toast.LENGTH_LONG).show();
							}

							new UpdateTexts(MainActivity.this, false).execute();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The constructor runs on the calling thread and clears textsReady at once, so code that polls
	 * textsReady cannot see a stale true once the task has been created. doInBackground rebuilds
	 * QuranicTextList from the saved open texts, and onPostExecute marks the texts ready.
	 */
	private class UpdateTexts extends AsyncTask<Void, Void, Void> {

		private final Context context;
		private boolean refresh;

		private UpdateTexts(Context context, boolean refresh) {
			this.context = context;
			textUpdate = true;
			textsReady = false;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arguments) {
			// The list is emptied first so that texts closed since the last build disappear. Each
			// retrieved text is added with ";" and its loop index as the order suffix, the index
			// counting every saved name, including those that could not be retrieved.
			QuranicTextList.removeAll();

			String[] openTexts;
			String savedOpenTexts = "";
			if (pref.getBoolean("alternateWorkspace", false)) {
				savedOpenTexts = pref.getString("openTexts_alt", "");
			} else {
				savedOpenTexts = pref.getString("openTexts", "");
			}
			if (!savedOpenTexts.isEmpty()) {
				openTexts = savedOpenTexts.split("/");
				String retrievedTexts = "";
				boolean textsDropped = false;
				for (int i = 0; i < openTexts.length; i++) {
					if (QuranicTextManager.retrieveText(openTexts[i])) {
						QuranicTextList.addText(new QuranicText(openTexts[i] + ";" + i));
						retrievedTexts += openTexts[i] + "/";
					} else {
						textsDropped = true;
					}
				}

				// The trailing slash is removed, so "a/b/" becomes "a/b". If no text could be
				// retrieved, retrievedTexts stays "" and an empty list is stored, which drops every
				// open text for this workspace.
				if (retrievedTexts.length() > 1) {
					retrievedTexts = retrievedTexts.substring(0, retrievedTexts.length() - 1);
				}
				openTexts = retrievedTexts.split("/");

				// The saved list of the active workspace is overwritten with only the retrieved
				// texts, so a text that could not be retrieved is closed for good.
				editor.putString(pref.getBoolean("alternateWorkspace", false) ? "openTexts_alt" : "openTexts", retrievedTexts);
				editor.apply();

				if (textsDropped) {
					// The toast goes through the handler made in onCreate, because doInBackground
					// does not run on the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, getString(R.string.NO_INTERNET) + " " + getString(R.string.DroppingTexts), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			textsReady = true;
			// onPostExecute runs on the UI thread. A refresh, as requested by onSettingsChanged,
			// positions the display at the saved verse again so the list is rebuilt with the new
			// texts. Without a refresh, positioning is left to afterTextsReady, which is polling
			// for textsReady.
			if (refresh) {
				setPosition(pref.getInt("currentVerseIndex", 0));
			}
			textUpdate = false;
			enableButtons();
		}

	}

	/**
	 * Builds four parallel lists for TextListAdapter: content, source label, language code and
	 * right-to-left flag. Every branch adds to all four or to none, so they stay aligned by index.
	 * Runs on whatever thread the spinner listener uses and switches to the UI thread only to
	 * install the adapter.
	 */
	private void refreshBrowser() {
		String mushaf = "";
		if (pref.getBoolean("alternateWorkspace", false)) {
			mushaf = pref.getString("openMushaf_alt", "QuranUthmani.txt");
		} else {
			mushaf = pref.getString("openMushaf", "QuranUthmani.txt");
		}
		String openTexts = "";
		if (pref.getBoolean("alternateWorkspace", false)) {
			openTexts = pref.getString("openTexts_alt", "");
		} else {
			openTexts = pref.getString("openTexts", "");
		}
		final ArrayList<String> contents = new ArrayList<String>();
		final ArrayList<String> sources = new ArrayList<String>();
		final ArrayList<String> langs = new ArrayList<String>();
		final ArrayList<Boolean> rtl = new ArrayList<Boolean>();
		String[] contentArray;
		String[] sourceArray;
		String[] langArray;
		Boolean[] rtlArray;
		// With a mushaf selected, its name is put in front, so position 0 is the mushaf and
		// position p holds the open text of order p − 1. Example: mushaf "QuranUthmani.txt" with
		// texts "x/y" gives "QuranUthmani.txt/x/y", and position 2 reads getTextByOrder(1). With
		// no open texts, "QuranUthmani.txt/" splits into one element, because String.split drops
		// trailing empty strings.
		if (!mushaf.isEmpty() || !openTexts.isEmpty()) {
			if (!mushaf.isEmpty()) {
				openTexts = mushaf + "/" + openTexts;
			}
			String[] openTextArray = openTexts.split("/");

			for (int position = 0; position < openTextArray.length; position++) {
				// Empty segments, as "a//b" would produce, are skipped.
				if (!openTextArray[position].isEmpty()) {

					if (position == 0 && !mushaf.equals("")) {
						// The mushaf in Quran is switched only when it differs from the selected
						// one, and this happens before the verse content is read.
						if (!Quran.getMushaf().equals(mushaf)) {
							Quran.setMushaf(mushaf);
						}

						String text = currentVerse.getContent();
						if (text == null) {
							text = "";
						}

						// The literal mushaf holds word groups separated by "- -", each group
						// mixing words that contain Arabic letters with English gloss words. Verse
						// 1 of every section except 1 and 9 has a fixed phrase in the same
						// dash-delimited form put in front.
						if (mushaf.equals("QuranLiteral_en.txt")) {
							StringBuilder sb = new StringBuilder();
							if (!text.equals("") && currentVerse.getVerseNumber() == 1 &&
									currentVerse.getSectionNumber() != 1 &&
									currentVerse.getSectionNumber() != 9) {
								text = "-\u0628\u0650\u0633\u0652\u0645\u0650 in name- -\u0671\u0644\u0644\u0651\u064e\u0647\u0650 Allah- -\u0671\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0640\u0670\u0646\u0650 the most gracious- -\u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650 the most merciful- " + text;
							}
							// For each group the dashes are removed and the group is split on
							// spaces. Words with Arabic letters go into a black font span, all
							// other words into a small span in a second colour, each word followed
							// by &nbsp;. Example: group "-A in name-", where A is Arabic, gives
							// the black span holding "A&nbsp;" and the small span holding
							// "in&nbsp;name&nbsp;".
							String[] lines = text.split("- -");
							for (int j = 0; j < lines.length; j++) {
								lines[j] = lines[j].replace("-", "");
								String[] parts = lines[j].split(" ");
								String ar = "";
								String en = "";
								boolean firstEN = true;
								boolean firstAR = true;
								for (int k = 0; k < parts.length; k++) {
									if (ArabicUtilities.hasArabicLetters(parts[k])) {
										if (firstAR) {
											ar += "<font color=\"#000000\">";
										}
										firstAR = false;
										ar += parts[k] + "&nbsp;";
									} else {
										if (firstEN) {
											en += "<font color=\"#29615A\"><small>";
										}
										firstEN = false;
										en += parts[k] + "&nbsp;";
									}
								}
								ar += "</font>";
								en += "</small></font>";

								// The character U+0672 is replaced with the ALEPH constant, and
								// the Arabic part is reshaped when the platform lacks Arabic
								// support.
								String ar1 = ar.trim().replace("\u0672", LanguageEssentials.Character.ALEPH);

								if (!SystemEssentialsAndroid.ARABIC_LANGUAGE_SUPPORTED) {
									ar1 = ArabicUtilities.reshapeSentence(ar1);
								}

								sb.append(ar1);
								sb.append(" ");
								sb.append(en.trim());
								if (j + 1 < lines.length) {
									sb.append(" ");
								}
							}

							text = sb.toString();
						} else {
							// For the other mushafs, diacritics are stripped when the active
							// workspace asks for it, and the text is reshaped when the platform
							// lacks Arabic support.
							boolean diacriticFree = false;
							if (pref.getBoolean("alternateWorkspace", false)) {
								diacriticFree = pref.getBoolean("diacriticFree_alt", false);
							} else {
								diacriticFree = pref.getBoolean("diacriticFree", false);
							}

							if (diacriticFree) {
								text = StringEssentials.removeDiacritics(text, false, true);
							}
							if (!SystemEssentialsAndroid.ARABIC_LANGUAGE_SUPPORTED) {
								text = ArabicUtilities.reshapeSentence(text);
							}
						}

						// The mushaf font size comes from the active workspace and defaults to 26.
						text = TextHandler.fixBlanks(text, pref.getBoolean("alternateWorkspace", false) ?
								pref.getInt("mushafFontSize_alt", 26) : pref.getInt("mushafFontSize", 26));

						contents.add(text);
						sources.add("");
						langs.add("ar");
						rtl.add(true);
					} else {
						// An open text with no content for this verse adds nothing to any of the
						// four lists. Its source label is the author, or "language - type" when
						// the author is "?".
						QuranicText txt = QuranicTextList.getTextByOrder(mushaf.isEmpty() ? position : position - 1);
						String text = txt.getVerseContent(getCurrentVerse());
						if (!text.isEmpty()) {
							if (txt.getIdentifier().isRightToLeft() && !SystemEssentialsAndroid.ARABIC_LANGUAGE_SUPPORTED) {
								text = ArabicUtilities.reshapeSentence(text);
							}
							contents.add(text);
							rtl.add(txt.getIdentifier().isRightToLeft());
							String src = txt.getIdentifier().getAuthor();
							if (src.equals("?")) {
								src = txt.getIdentifier().getLanguage() + " - " + txt.getIdentifier().getType().toString();
							}
							sources.add(src);
							langs.add(txt.getIdentifier().getLanguageCode());
						}
					}
				}
			}

			contentArray = contents.toArray(new String[0]);
			sourceArray = sources.toArray(new String[0]);
			rtlArray = rtl.toArray(new Boolean[0]);
			langArray = langs.toArray(new String[0]);

			// Padding is added after the last entry: "<br><br>" when only the literal mushaf is
			// shown, and three newlines otherwise.
			if (contentArray.length > 0) {
				if (contentArray.length == 1 && mushaf.equals("QuranLiteral_en.txt")) {
					contentArray[contentArray.length - 1] = contentArray[contentArray.length - 1] + "<br><br>";
				} else {
					contentArray[contentArray.length - 1] = contentArray[contentArray.length - 1] + "\n\n\n";
				}
			}
		} else {
			contentArray = new String[0];
			sourceArray = new String[0];
			langArray = new String[0];
			rtlArray = new Boolean[0];
		}

		final String[] contentsCopy = contentArray;
		final String[] sourcesCopy = sourceArray;
		final Boolean[] rtlCopy = rtlArray;
		final String[] langsCopy = langArray;
		final String mushafCopy = mushaf;

		// Installing the adapter ends a navigation: busy is cleared here and the loading dialog
		// opened by the caller is closed.
		runOnUiThread(new Runnable() {
			public void run() {
				textList.setAdapter(new TextListAdapter(MainActivity.this, contentsCopy, sourcesCopy, rtlCopy, langsCopy, mushafCopy));
				textList.setSelectionAfterHeaderView();
				busy = false;
				closeDialog();
			}
		});
	}

	/**
	 * Spinner positions start at 0 while section and verse numbers start at 1. Example: section
	 * position 1 with verse position 4 gives section 2, verse 5. The index is saved, the bookmark
	 * icon is matched to the verse, and the list is rebuilt. Nothing happens before textsReady.
	 */
	private void refreshVerse() {
		if (textsReady) {
			currentVerse = Quran.getVerse(sectionSpinner.getSelectedItemPosition() + 1, verseSpinner.getSelectedItemPosition() + 1);
			editor.putInt("currentVerseIndex", currentVerse.getIndex());
			editor.apply();
			if (bookmarkList.contains(currentVerse)) {
				bookmarksButton.setBackgroundResource(R.drawable.bookmarked);
			} else {
				bookmarksButton.setBackgroundResource(R.drawable.bookmarks);
			}
			refreshBrowser();
		}
	}

	private void initListeners() {
		TextView navDetector = (TextView) findViewById(R.id.SwipeNavigation);
		navDetector.setOnTouchListener(new ActivitySwipeDetector(this, this, true));

		sectionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The verse adapter is replaced only when its count differs from the new section's
				// verse count. Moving between sections of equal length keeps the current verse
				// selection, which is then handed to the verse listener, as the spinner does not fire.
				String[] values = new String[Quran.getInSectionVerseCount(pos + 1)];
				SpinnerAdapter adapter = verseSpinner.getAdapter();
				if (adapter == null || adapter.getCount() != values.length) {
					for (int i = 0; i < values.length; i++) {
						values[i] = String.valueOf(i + 1);
					}
					ArrayAdapter<String> adapterVerse = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_text, values);
					adapterVerse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					verseSpinner.setAdapter(adapterVerse);
					verseSpinner.setSelection(0);
				} else {
					verseSpinner.getOnItemSelectedListener().onItemSelected(verseSpinner, verseSpinner.getSelectedView(), verseSpinner.getSelectedItemPosition(), verseSpinner.getSelectedItemId());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		verseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
				// A live imam on a verse other than the one now selected is paused. When
				// followImam moves the display to the imam's own verse, the numbers match and
				// playback continues.
				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}
				if (imam != null && imam.isAlive() && imam.getVerse() != null &&
						(imam.getVerse().getVerseNumber() != pos + 1 ||
								imam.getVerse().getSectionNumber() != sectionSpinner.getSelectedItemPosition() + 1)) {
					pauseRecitation();
				}
				refreshVerse();
				// After 250 ms the spinner is read again, so the section details appear only if
				// the first verse is still selected by then. The message is centred after show,
				// since the dialog's views exist only once it is shown.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (verseSpinner.getSelectedItemPosition() == 0) {
							AlertDialog alert = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this))
									.setTitle(getString(R.string.SectionInfo))
									.setMessage(TextHandler.getSectionDetails(getContext(), sectionSpinner.getSelectedItemPosition() + 1))
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
							((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							alert.show();
						}
					}
				}, 250);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The button stays disabled while the click is handled. An imam halted at a prostration
		// verse proceeds, a paused one is revived, and a new single-verse recitation starts only
		// when no live imam exists. The text reciter name is the part before the first "(",
		// trimmed, so "A (B)" gives "A".
		playButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				playButton.setEnabled(false);

				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}

				if (imam != null) {
					if (imam.getStatus() == Imam.PROSTRATION) {
						imam.proceed();
					} else if (imam.isPaused()) {
						imam.revive();
					}
				}

				if ((imam == null || !imam.isAlive()) && currentVerse != null) {
					DhikrImam newImam = new DhikrImam(new Dhikr(currentVerse), QuranReciterList.getReciterByName(
							pref.getBoolean("alternateWorkspace", false) ? pref.getString("quranReciter_alt", QuranReciterList.AFASY.getName()) :
									pref.getString("quranReciter", QuranReciterList.AFASY.getName())),
							QuranReciterList.getReciterByName((pref.getBoolean("alternateWorkspace", false) ? pref.getString("textReciter_alt", "") :
									pref.getString("textReciter", "")).split("\\(")[0].trim()));
					newImam.setLoop(pref.getBoolean("alternateWorkspace", false) ? pref.getBoolean("reciterLoop_alt", false) :
							pref.getBoolean("reciterLoop", false));
					startAudioService(newImam);
				}

				playButton.setEnabled(true);
			}
		});

		// A long press recites from the current verse to the end of its section, covering
		// getNumberOfRemainingVersesInSection() + 1 verses, and keeps the screen on until
		// followImam sees no imam. It does nothing while an imam is alive.
		playButton.setOnLongClickListener(new DebouncedOnLongClickListener() {
			@Override
			public boolean onDebouncedLongClick(View v) {
				playButton.setEnabled(false);

				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}
				if ((imam == null || !imam.isAlive()) && currentVerse != null) {
					boolean notFound = false;
					final QuranReciter qr = QuranReciterList.getReciterByName(pref.getBoolean("alternateWorkspace", false) ?
							pref.getString("quranReciter_alt", QuranReciterList.AFASY.getName()) :
							pref.getString("quranReciter", QuranReciterList.AFASY.getName()));
					final QuranReciter tr = QuranReciterList.getReciterByName((pref.getBoolean("alternateWorkspace", false) ?
							pref.getString("textReciter_alt", "") :
							pref.getString("textReciter", "")).split("\\(")[0].trim());

					// Every verse of the range is checked for a local audio file of each selected
					// reciter. Example: a verse at index 10 with 4 verses remaining checks indices
					// 10 to 14. The first missing file stops the loop and leads to a confirmation
					// dialog offering to play anyway or to open the settings.
					for (int i = currentVerse.getIndex(); i <= currentVerse.getNumberOfRemainingVersesInSection() + currentVerse.getIndex(); i++) {
						if (qr != null && !qr.getFile(Quran.getVerse(i)).exists()) {
							notFound = true;
							break;
						}
						if (tr != null && !tr.getFile(Quran.getVerse(i)).exists()) {
							notFound = true;
							break;
						}
					}
					if (notFound) {
						AlertDialog alert = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this))
								.setTitle(getString(R.string.CONFIRMATION))
								.setMessage(getString(R.string.ReciterNA))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										DhikrImam newImam = new DhikrImam(new Dhikr(currentVerse, currentVerse.getNumberOfRemainingVersesInSection() + 1), qr, tr);
										newImam.setLoop(pref.getBoolean("alternateWorkspace", false) ? pref.getBoolean("reciterLoop_alt", false) :
												pref.getBoolean("reciterLoop", false));
										startAudioService(newImam);
										playButton.setEnabled(true);
										getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
										screenFlagCleared = false;
									}
								}).setNegativeButton(getString(R.string.OpenSettings), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										pausedBeforeSettingsWindow = false;
										DialogFragment newFragment = new SettingsWindow();
										newFragment.show(fragmentManager, "SettingsWindow");
									}
								}).show();
						((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
						alert.show();
					} else {
						DhikrImam newImam = new DhikrImam(new Dhikr(currentVerse, currentVerse.getNumberOfRemainingVersesInSection() + 1), qr, tr);
						newImam.setLoop(pref.getBoolean("alternateWorkspace", false) ? pref.getBoolean("reciterLoop_alt", false) :
								pref.getBoolean("reciterLoop", false));
						startAudioService(newImam);
						playButton.setEnabled(true);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						screenFlagCleared = false;
					}
				} else {
					playButton.setEnabled(true);
				}
				return true;
			}
		});

		// A short press terminates the live imam; when none is live, the audio service is stopped
		// directly. The controls are disabled while this runs.
		stopButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				disableButtons();
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}
				if (imam != null && imam.isPaused()) {
					imam.terminate();
				}

				if (imam != null && imam.isAlive()) {
					imam.terminate();
				} else {
					stopService(new Intent(MainActivity.this, OnenessPathfinderAudioService.class));
				}

				enableButtons();
			}
		});

		// A long press always stops the audio service first and then terminates any imam, alive or
		// not.
		stopButton.setOnLongClickListener(new DebouncedOnLongClickListener() {
			@Override
			public boolean onDebouncedLongClick(View v) {
				disableButtons();
				if (vibrator != null) {
					vibrator.vibrate(100);
				}

				stopService(new Intent(MainActivity.this, OnenessPathfinderAudioService.class));

				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}
				if (imam != null) {
					imam.terminate();
				}

				if (imam != null) {
					imam.terminate();
				}

				enableButtons();
				return true;
			}
		});

		// Toggles between the two workspaces behind a non-cancelable loading dialog. The current
		// verse is carried over and the scroll position reset to the top, then the whole text
		// preparation runs again. currentVerse has to be set by this point.
		workspaceButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				busy = true;

				mDialog = new ProgressDialog(MainActivity.this);
				mDialog.setMessage(getString(R.string.Loading));
				mDialog.setCancelable(false);
				mDialog.show();

				disableButtons();

				if (vibrator != null) {
					vibrator.vibrate(50);
				}

				if (!pref.getBoolean("alternateWorkspace", false)) {
					workspaceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_alt));
					editor.putBoolean("alternateWorkspace", true);
				} else {
					workspaceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_main));
					editor.putBoolean("alternateWorkspace", false);
				}
				editor.putInt("currentVerseIndex", currentVerse.getIndex());
				editor.putInt("scrollTop", 0);
				editor.putInt("scrollIndex", 0);
				editor.apply();

				// The flags are cleared here as well, so that afterTextsReady, called right after,
				// waits for the new rebuild instead of acting on the old one.
				textUpdate = true;
				textsReady = false;
				readyTexts();
				afterTextsReady();
			}
		});

		// Notes whether the recitation was paused before the settings open, for onSettingsChanged
		// to use.
		settingsButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				disableButtons();
				DhikrImam imam = null;
				if (Imam.getAliveImams().size() > 0) {
					imam = (DhikrImam) Imam.getAliveImams().get(0);
				}
				pausedBeforeSettingsWindow = imam != null && imam.isPaused();
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				DialogFragment newFragment = new SettingsWindow();
				newFragment.show(fragmentManager, "SettingsWindow");
				enableButtons();
			}
		});

		// Both the short and the long press pause the recitation before opening a dialog: the
		// short press opens ActionsDialog, the long press opens GoToVerseWindow.
		goToVerseButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				disableButtons();
				pauseRecitation();
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				ActionsDialog ad = new ActionsDialog(MainActivity.this);
				ad.show();

				enableButtons();
			}
		});

		goToVerseButton.setOnLongClickListener(new DebouncedOnLongClickListener() {
			@Override
			public boolean onDebouncedLongClick(View v) {
				disableButtons();
				pauseRecitation();
				if (vibrator != null) {
					vibrator.vibrate(100);
				}
				DialogFragment newFragment = new GoToVerseWindow();
				newFragment.show(fragmentManager, "GoToVerseWindow");
				enableButtons();
				return true;
			}
		});

		// With no bookmarks a toast is shown instead of the window.
		bookmarksButton.setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				disableButtons();
				pauseRecitation();
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				if (bookmarkList.isEmpty()) {
					Toast.makeText(getContext(), getString(R.string.NoBookmark), Toast.LENGTH_LONG).show();
				} else {
					DialogFragment newFragment = new BookmarksWindow();
					newFragment.show(fragmentManager, "BookmarksWindow");
				}
				enableButtons();
			}
		});

		// A long press toggles the bookmark of the current verse. An existing bookmark is removed
		// and saved right away; otherwise a dialog asks for a note, and its OK button or the
		// keyboard's done action adds the bookmark and saves it to the "default" file.
		bookmarksButton.setOnLongClickListener(new DebouncedOnLongClickListener() {
			@Override
			public boolean onDebouncedLongClick(View v) {
				disableButtons();
				pauseRecitation();
				if (vibrator != null) {
					vibrator.vibrate(100);
				}

				if (bookmarkList.contains(currentVerse)) {
					bookmarkList.removeFromBookmarks(currentVerse);
					bookmarksButton.setBackgroundResource(R.drawable.bookmarks);
					bookmarkList.saveBookmarks(QuranicBookmarkManager.getBookmarkListFile("default"));
				} else {
					AlertDialog.Builder editalert = new AlertDialog.Builder(MainActivity.this);
					editalert.setTitle(getString(R.string.AddBookmark));
					final EditText input = new EditText(MainActivity.this);
					input.setHint(R.string.Notes);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					// The note field is aligned to the right for right-to-left default languages
					// and to the left otherwise.
					if (LanguageEssentials.isRightToLeftLanguage(LocaleEssentials.LANGUAGE_DEFAULT)) {
						input.setGravity(Gravity.RIGHT);
					} else {
						input.setGravity(Gravity.LEFT);
					}

					input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins((int) UIEssentialsAndroid.dpToPx(context, 6), 0, (int) UIEssentialsAndroid.dpToPx(context, 6), 0);
					input.setLayoutParams(lp);

					editalert.setView(input);
					editalert.setPositiveButton(getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									bookmarkList.addBookmark(new QuranicBookmark(currentVerse,
											input.getText().toString()));
									bookmarksButton.setBackgroundResource(R.drawable.bookmarked);
									bookmarkList.saveBookmarks(QuranicBookmarkManager.getBookmarkListFile("default"));
								}
							});
					final AlertDialog alert = editalert.create();
					input.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// The key event is read only when the action id is neither done nor
							// unspecified. Returning true consumes every editor action, including
							// those that do not save.
							if (actionId == EditorInfo.IME_ACTION_DONE ||
									actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
									(event.getAction() == KeyEvent.ACTION_DOWN &&
											event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
								bookmarkList.addBookmark(new QuranicBookmark(currentVerse,
										input.getText().toString()));
								bookmarksButton.setBackgroundResource(R.drawable.bookmarked);
								bookmarkList.saveBookmarks(QuranicBookmarkManager.getBookmarkListFile("default"));
								alert.dismiss();
							}
							return true;
						}
					});
					// Keeps the soft keyboard open from the moment the dialog appears.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alert.show();
				}

				enableButtons();
				return true;
			}
		});


		// Touching the list only stamps lastTouch and shows the bar; returning false lets the list
		// go on scrolling.
		textList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showSwipeNavigation();
				return false;
			}
		});

		((Button) findViewById(R.id.title_bar_website)).setOnClickListener(new DebouncedOnClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				((Button) findViewById(R.id.title_bar_website)).setEnabled(false);
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://apps.example"));
				startActivity(intent);
				((Button) findViewById(R.id.title_bar_website)).setEnabled(true);
			}
		});

		((ImageButton) findViewById(R.id.title_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing store app raises ActivityNotFoundException, which is ignored.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
				}
			}
		});
	}

	/**
	 * Any running service is stopped first, and the new imam is proposed to DhikrImam before the
	 * service is started again.
	 */
	private void startAudioService(DhikrImam newImam) {
		stopService(new Intent(MainActivity.this, OnenessPathfinderAudioService.class));
		DhikrImam.propose(newImam);

		Intent svc = new Intent(this, OnenessPathfinderAudioService.class);
		startService(svc);
	}

	private void pauseRecitation() {
		DhikrImam imam = null;
		if (Imam.getAliveImams().size() > 0) {
			imam = (DhikrImam) Imam.getAliveImams().get(0);
		}

		if (imam != null) {
			// Pausing is not offered for a recitation that is already stopped or paused, or that
			// is on its last verse without looping. In those cases a live, unpaused imam is
			// terminated instead. An imam halted at a prostration verse is left as it is.
			if (!imam.isAlive() || imam.isPaused() ||
					(imam.getDhikr().getNumberOfVersesRemaining() <= 1 && !imam.getLoop())) {

				if (!imam.isAlive() || !imam.isPaused()) {
					imam.terminate();

					imam.terminate();
				}
			} else {
				// An imam halted at a prostration verse is not paused. Pausing vibrates for 200 ms
				// and shows the pause hint while runCount is below 7.
				if (imam.getStatus() != Imam.PROSTRATION) {
					if (vibrator != null) {
						vibrator.vibrate(200);
					}
					imam.pause();
					runOnUiThread(new Runnable() {
						public void run() {
							if (runCount < 7) {
								Toast.makeText(getContext(), getString(R.string.PauseBeforeNext), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}
	}

	private void followImam() {
		// One follower at a time, as the workspace button runs afterTextsReady again.
		if (followThread != null && followThread.isAlive()) {
			return;
		}
		// The loop runs every 111 ms while the activity is active. It ends in onPause, when
		// activityStopped becomes true, and afterTextsReady starts a new one on the next resume.
		followThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean prostrationDialog = false;
				boolean setPosition = false;
				while (!activityStopped) {
					SystemClock.sleep(111L);

					DhikrImam imam = null;
					if (Imam.getAliveImams().size() > 0) {
						imam = (DhikrImam) Imam.getAliveImams().get(0);
					}

					// Once no imam is left, the keep-screen-on flag added by a section-long
					// recitation is cleared, once per recitation.
					if (imam == null && !screenFlagCleared) {
						screenFlagCleared = true;
						runOnUiThread(new Runnable() {
							public void run() {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
					}

					if (imam != null && imam.getVerse() != null && imam.isAlive()) {
						if (!imam.isPaused()) {
							// The display follows a live, unpaused imam to its verse, except while
							// texts are being rebuilt; busy blocks user navigation until
							// refreshBrowser finishes.
							if (!textUpdate && !currentVerse.equals(imam.getVerse())) {
								busy = true;
								setPosition(imam.getVerse());
								setPosition = true;
							}

							// At a prostration verse the bar offers RESUME, and the prostration
							// toast appears once per halt; prostrationDialog is reset only when
							// the status changes.
							if (imam.getStatus() == Imam.PROSTRATION) {
								if (System.currentTimeMillis() - lastTouch < 666L) {
									runOnUiThread(new Runnable() {
										public void run() {
											((TextView) findViewById(R.id.SwipeNavigation)).setText(Html.fromHtml(
													"<<<   -<small>" + getResources().getString(R.string.RESUME) + "</small>-   >>>"));
											((TextView) findViewById(R.id.SwipeNavigation)).setTextColor(Color.parseColor("#55b1b7"));
										}
									});
								}
								if (!prostrationDialog) {
									prostrationDialog = true;
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getContext(), getString(R.string.ProstrationDialog), Toast.LENGTH_LONG).show();
										}
									});
								}
							} else {
								prostrationDialog = false;

								if (System.currentTimeMillis() - lastTouch < 666L) {
									String barText = "";

									// PAUSE is offered under the same condition pauseRecitation
									// and onClick use to allow pausing: more than one verse
									// remaining, or looping.
									if (imam.getDhikr().getNumberOfVersesRemaining() > 1 || imam.getLoop()) {
										barText = ("<<<   -<small>" + getResources().getString(R.string.PAUSE) + "</small>-   >>>");
									} else {
										barText = "<<<   -   >>>";
									}

									final String s = barText;
									runOnUiThread(new Runnable() {
										public void run() {
											((TextView) findViewById(R.id.SwipeNavigation)).setText(s.contains("<small") ? Html.fromHtml(s) : s);
											((TextView) findViewById(R.id.SwipeNavigation)).setTextColor(Color.parseColor("#d0d0d0"));
										}
									});
								}
							}
						} else {
							if (System.currentTimeMillis() - lastTouch < 666L) {
								// A paused imam on the displayed verse offers RESUME. On any other
								// verse, or while busy, the bar offers BACK, since a tap then
								// moves the display to the imam's verse.
								if (imam.getVerse().equals(currentVerse) && !busy) {
									runOnUiThread(new Runnable() {
										public void run() {
											((TextView) findViewById(R.id.SwipeNavigation)).setText(Html.fromHtml(
													"<<<   -<small>" + getResources().getString(R.string.RESUME) + "</small>-   >>>"));
											((TextView) findViewById(R.id.SwipeNavigation)).setTextColor(Color.parseColor("#55b1b7"));
										}
									});
								} else if (System.currentTimeMillis() - lastTouch < 666L) {
									runOnUiThread(new Runnable() {
										public void run() {
											((TextView) findViewById(R.id.SwipeNavigation)).setText(Html.fromHtml(
													"<<<   -<small>" + getResources().getString(R.string.BACK) + "</small>-   >>>"));
											((TextView) findViewById(R.id.SwipeNavigation)).setTextColor(Color.parseColor("#a98ec1"));
										}
									});
								}
							}
						}
					} else {
						if (System.currentTimeMillis() - lastTouch < 666L) {
							runOnUiThread(new Runnable() {
								public void run() {
									((TextView) findViewById(R.id.SwipeNavigation)).setText("<<<   -   >>>");
									((TextView) findViewById(R.id.SwipeNavigation)).setTextColor(Color.parseColor("#d0d0d0"));
								}
							});
						}
					}

					// Outside the 666 ms window the bar is made transparent and its text cleared,
					// which hides it until the next touch.
					if (System.currentTimeMillis() - lastTouch >= 666L) {
						runOnUiThread(new Runnable() {
							public void run() {
								((TextView) findViewById(R.id.SwipeNavigation)).setBackgroundColor(Color.TRANSPARENT);
								((TextView) findViewById(R.id.SwipeNavigation)).setText("");
							}
						});
					}

					// After a move the loop waits a further 111 ms. setBrowser selects the verse
					// 50 ms after the section, so currentVerse is not updated right away, and the
					// extra wait gives it time before the next comparison.
					if (setPosition) {
						setPosition = false;
						SystemClock.sleep(111L);
					}
				}
			}
		});
		followThread.start();
	}

	public static QuranicVerse getCurrentVerse() {
		return currentVerse;
	}

	protected void setPosition(final int index) {
		setPosition(Quran.getVerse(index));
	}

	protected void setPosition(final QuranicVerse verse) {
		setPosition(verse, false, false);
	}

	/**
	 * Selects the section first and the verse 50 ms later, after the section listener has had the
	 * chance to install the new section's verse adapter, which starts at verse 1; an earlier verse
	 * selection could be reset by it. The verse spinner is redrawn at 100 ms.
	 */
	private void setBrowser(final QuranicVerse verse, final boolean animateSection, final boolean animateVerse) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sectionSpinner.setSelection(verse.getSectionNumber() - 1, animateSection);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						verseSpinner.setSelection(verse.getVerseNumber() - 1, animateVerse);
					}
				}, 50);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						verseSpinner.invalidate();
					}
				}, 100);
			}
		});
	}

	/**
	 * Can be called from the followImam thread, so every view change is posted to the UI thread.
	 * Does nothing before textsReady.
	 */
	private void setPosition(final QuranicVerse verse, final boolean animateSection, final boolean animateVerse) {

		if (textsReady) {

			// The loading dialog appears only when none is showing and no imam is playing, so
			// moves made by followImam during playback show no dialog. It is closed later by
			// refreshBrowser.
			if ((mDialog == null || !mDialog.isShowing()) && (Imam.getAliveImams().size() == 0 ||
					Imam.getAliveImams().get(0).isPaused())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!activityStopped) {
							busy = true;
							mDialog = new ProgressDialog(MainActivity.this);
							mDialog.setMessage(getString(R.string.Loading));
							mDialog.show();
						}
					}
				});
			}
			// When the target is already shown and both spinners already sit on it, selecting it
			// again would fire no listener, so refreshVerse is called directly.
			if (currentVerse != null && verse.equals(currentVerse) &&
					verseSpinner.getSelectedItemPosition() == currentVerse.getVerseNumber() - 1 &&
					sectionSpinner.getSelectedItemPosition() == currentVerse.getSectionNumber() - 1) {
				refreshVerse();
			} else {
				// The section adapter is built on the first call only, with the formatted section
				// names in the default language.
				if (sectionSpinner.getAdapter() == null) {
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_text, QuranConstants.getSectionNames_Formatted(LocaleEssentials.LANGUAGE_DEFAULT));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sectionSpinner.setAdapter(adapter);
						}
					});
				}
				setBrowser(verse, animateSection, animateVerse);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_main);
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Polls every 750 ms until textsReady, then picks the verse to show and starts the helpers
	 * that need the texts: the navigation bar, the first-run settings, the ad, the rating prompt
	 * and followImam.
	 */
	private void afterTextsReady() {
		if (textsReady) {

			DhikrImam imam = null;
			if (Imam.getAliveImams().size() > 0) {
				imam = (DhikrImam) Imam.getAliveImams().get(0);
			}

			final boolean intentPresent = getIntent() != null && getIntent().getExtras() != null;

			// A notification tap moves the display to the imam's verse and revives it.
			// currentVerse is set at once instead of waiting for the spinner listeners.
			if (intentPresent && getIntent().getBooleanExtra("notificationClick", false) && imam != null) {
				if (!currentVerse.equals(imam.getVerse())) {
					setPosition(imam.getVerse());
				}
				currentVerse = imam.getVerse();
				imam.revive();
			} else if (intentPresent && getIntent().getIntExtra("goToVerse", -1) != -1) {
				// A goToVerse extra, where -1 means absent, ends any recitation before the display
				// jumps to the requested index.
				if (imam != null) {
					imam.terminate();
					imam.terminate();
				}
				setPosition(getIntent().getIntExtra("goToVerse", -1));
			} else if (imam != null && currentVerse != null && currentVerse.equals(imam.getVerse())) {
				setPosition(pref.getInt("currentVerseIndex", 0));
			} else {
				// The plain start restores the saved verse, and after 100 ms also the saved scroll
				// position; a failure there is ignored.
				setPosition(pref.getInt("currentVerseIndex", 0));
				textList.postDelayed(new Runnable() {
					public void run() {
						try {
							textList.setSelectionFromTop(pref.getInt("scrollIndex", 0), pref.getInt("scrollTop", 0));
						} catch (Exception e) {
						}
					}
				}, 100);
			}

			showSwipeNavigation();

			// On the first run the settings window opens straight away.
			if (runCount <= 0) {
				DialogFragment newFragment = new SettingsWindow();
				newFragment.show(fragmentManager, "SettingsWindow");
			}

			if (adView != null) {
				adView.resume();
			}

			rateApp();
			followImam();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					afterTextsReady();
				}
			}, 750);
		}
	}

	/**
	 * Disables and enables the same eight controls, so the pair always leaves them in a matching
	 * state.
	 */
	private void disableButtons() {
		verseSpinner.setEnabled(false);
		sectionSpinner.setEnabled(false);
		playButton.setEnabled(false);
		settingsButton.setEnabled(false);
		stopButton.setEnabled(false);
		goToVerseButton.setEnabled(false);
		bookmarksButton.setEnabled(false);
		workspaceButton.setEnabled(false);
	}

	private void enableButtons() {
		verseSpinner.setEnabled(true);
		sectionSpinner.setEnabled(true);
		playButton.setEnabled(true);
		settingsButton.setEnabled(true);
		stopButton.setEnabled(true);
		goToVerseButton.setEnabled(true);
		bookmarksButton.setEnabled(true);
		workspaceButton.setEnabled(true);
	}

	/**
	 * Waits in steps of 100 ms while the Parse dialog is showing, then starts a fresh session.
	 */
	private void resume() {
		if (ParseUtils.isDialogShowing()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resume();
				}
			}, 100);
		} else {
			disableButtons();

			fragmentManager = getSupportFragmentManager();
			activityStopped = false;
			textUpdate = true;
			textsReady = false;
			// sync blocks until the cloud record is read and writes its values through apply,
			// which updates the in-memory preferences at once, so readyTexts and the workspace
			// checks below already see the synced values.
			sync();

			if (ParseUtils.isStaff() || SystemEssentialsAndroid.isAdFree(MainActivity.getContext())) {
				destroyAd();
				interstitial = null;
			}

			if (pref.getBoolean("alternateWorkspace", false)) {
				workspaceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_alt));
			} else {
				workspaceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_main));
			}

			readyTexts();

			// A stored reciter name matching the checked value is replaced by the default reciter
			// in both workspaces, and a matching text reciter is cleared.
			if (pref.getString("quranReciter", "Mishary Al-Afasy").equals("Yasser Al-Dosari")) {
				editor.putString("quranReciter", "Mishary Al-Afasy");
			}
			if (pref.getString("quranReciter_alt", "Mishary Al-Afasy").equals("Yasser Al-Dosari")) {
				editor.putString("quranReciter_alt", "Mishary Al-Afasy");
			}
			if (pref.getString("textReciter_alt", "").equals("Kabiri (Farsi | Naser Makarem Shirazi)")) {
				editor.putString("textReciter_alt", "");
			}
			if (pref.getString("textReciter", "").equals("Kabiri (Farsi | Naser Makarem Shirazi)")) {
				editor.putString("textReciter", "");
			}
			editor.apply();

			// The "bookmarks" string written in onPause takes precedence; the "default" file is
			// read only when that preference has never been written.
			bookmarkList = new QuranicBookmarkList();
			if (pref.getString("bookmarks", null) == null) {
				bookmarkList.loadBookmarks(QuranicBookmarkManager.getBookmarkListFile("default"));
			} else {
				bookmarkList.loadBookmarks(pref.getString("bookmarks", null));
			}

			afterTextsReady();

			// The run is counted only when the activity is still active 5 s later, so visits
			// shorter than that leave runCount unchanged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(5000);
					if (!MainActivity.this.isFinishing() && !activityStopped) {
						runCount = runCount + 1;
						editor.putInt("runCount", runCount);
						editor.apply();
					}
				}
			}).start();
		}
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		// Parse is initialised before resume, because resume and sync ask it for the login and
		// dialog state.
		ParseUtils.initialize(MainActivity.this);
		resume();
	}

	@Override
	protected void onPause() {
		closeDialog();
		// The scroll position is saved as the first visible row plus the pixel offset of its top,
		// with 0 when the list has no children; afterTextsReady restores it with
		// setSelectionFromTop.
		editor.putInt("scrollIndex", textList.getFirstVisiblePosition());
		editor.putInt("scrollTop", (textList.getChildAt(0) == null) ? 0 : textList.getChildAt(0).getTop());
		editor.putString("bookmarks", bookmarkList.saveBookmarks());
		editor.apply();

		// The bookmarks now live in the preference string, so the file copy is deleted; resume
		// falls back to the file only when that string is missing.
		if (QuranicBookmarkManager.getBookmarkListFile("default").exists()) {
			QuranicBookmarkManager.getBookmarkListFile("default").delete();
		}

		// Ends the followImam loop and stops setPosition and rateApp from opening dialogs.
		activityStopped = true;

		if (adView != null) {
			adView.pause();

		}

		saveOnCloud();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The new intent replaces the old one, so afterTextsReady reads the notification and
		// goToVerse extras of the latest launch.
		this.setIntent(intent);
	}

	protected static Context getContext() {
		return context;
	}

	protected static void setContext(Context context) {
		MainActivity.context = context;
	}

	/**
	 * Selecting the verse already shown does nothing; any other verse opens a loading dialog,
	 * which setPosition sees and does not duplicate.
	 */
	@Override
	public void onGoToVerse(DialogFragment dialog) {
		GoToVerseWindow frag = (GoToVerseWindow) dialog;
		QuranicVerse v = frag.getSelectedVerse();
		if (!currentVerse.equals(v)) {
			busy = true;
			mDialog = new ProgressDialog(MainActivity.this);
			mDialog.setMessage(getString(R.string.Loading));
			mDialog.show();
			setPosition(v);
		}
	}

	/**
	 * Moves to the previous verse of the same section, reading the spinner positions rather than
	 * currentVerse. At the first verse getPreviousVerseInSection returns null and a beep is played
	 * instead.
	 */
	@Override
	public void onLeftToRight(View v) {
		if (!busy) {
			if (vibrator != null) {
				vibrator.vibrate(10);
			}
			pauseRecitation();
			QuranicVerse q = Quran.getVerse(sectionSpinner.getSelectedItemPosition() + 1, verseSpinner.getSelectedItemPosition() + 1).getPreviousVerseInSection();
			if (q != null) {
				v.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				busy = true;
				mDialog = new ProgressDialog(MainActivity.this);
				mDialog.setMessage(getString(R.string.Loading));
				mDialog.show();
				setPosition(q, false, true);
			} else {
				SystemEssentialsAndroid.beep();
			}
		}
	}

	/**
	 * Terminates a live, unpaused imam and leaves paused or finished ones as they are.
	 */
	protected static void pauseImam() {
		DhikrImam imam = null;
		if (Imam.getAliveImams().size() > 0) {
			imam = (DhikrImam) Imam.getAliveImams().get(0);
		}

		if (imam != null && imam.isAlive() && !imam.isPaused()) {
			imam.terminate();
		}

	}

	/**
	 * Revives a live imam only when it is paused.
	 */
	protected static void resumeImam() {
		DhikrImam imam = null;
		if (Imam.getAliveImams().size() > 0) {
			imam = (DhikrImam) Imam.getAliveImams().get(0);
		}

		if (imam != null && imam.isAlive() && imam.isPaused()) {
			imam.revive();
		}
	}

	/**
	 * Mirrors onLeftToRight for the next verse; at the last verse of the section it beeps.
	 */
	@Override
	public void onRightToLeft(View v) {
		if (!busy) {
			if (vibrator != null) {
				vibrator.vibrate(10);
			}
			pauseRecitation();
			QuranicVerse q = Quran.getVerse(sectionSpinner.getSelectedItemPosition() + 1, verseSpinner.getSelectedItemPosition() + 1).getNextVerseInSection();
			if (q != null) {
				v.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				busy = true;
				mDialog = new ProgressDialog(MainActivity.this);
				mDialog.setMessage(getString(R.string.Loading));
				mDialog.show();

				setPosition(q, false, true);
			} else {
				SystemEssentialsAndroid.beep();
			}
		}
	}

	@Override
	public void onTouch(View v) {
		showSwipeNavigation();
	}

	/**
	 * Stamps lastTouch and paints the bar black; the followImam loop then fills in the text and
	 * clears the bar 666 ms later.
	 */
	private void showSwipeNavigation() {
		lastTouch = System.currentTimeMillis();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.SwipeNavigation)).setBackgroundColor(Color.parseColor("#000000"));
			}
		});
	}

	/**
	 * audio true means reciter or loop settings changed; false means the texts changed. Only a
	 * live imam is touched.
	 */
	@Override
	public void onSettingsChanged(boolean audio) {
		DhikrImam imam = null;
		if (audio) {

			if (Imam.getAliveImams().size() > 0) {
				imam = (DhikrImam) Imam.getAliveImams().get(0);
			}
			if (imam != null && imam.isAlive()) {
				imam.setLoop(pref.getBoolean("alternateWorkspace", false) ? pref.getBoolean("reciterLoop_alt", false) :
						pref.getBoolean("reciterLoop", false));
				QuranReciter qr = QuranReciterList.getReciterByName(pref.getBoolean("alternateWorkspace", false) ? pref.getString("quranReciter_alt", QuranReciterList.AFASY.getName()) :
						pref.getString("quranReciter", QuranReciterList.AFASY.getName()));
				QuranReciter tr = QuranReciterList.getReciterByName((pref.getBoolean("alternateWorkspace", false) ? pref.getString("textReciter_alt", "") :
						pref.getString("textReciter", "")).split("\\(")[0].trim());

				// A different Quran reciter or a different text reciter, including one added or
				// removed, starts a new imam on the same dhikr and loop setting, after terminating
				// the old one. When both reciters are unchanged, the recitation is revived unless
				// it had been paused before the settings opened.
				if (!qr.equals(imam.getReciter())) {
					DhikrImam newImam = new DhikrImam(imam.getDhikr(), qr, tr);
					newImam.setLoop(imam.getLoop());
					imam.terminate();
					startAudioService(newImam);

				} else if (tr == null && imam.getTextReciter() == null && !pausedBeforeSettingsWindow) {
					imam.revive();
				} else if ((tr == null && imam.getTextReciter() != null) || (tr != null && (imam.getTextReciter() == null || !tr.equals(imam.getTextReciter())))) {
					DhikrImam newImam = new DhikrImam(imam.getDhikr(), qr, tr);
					newImam.setLoop(imam.getLoop());
					imam.terminate();
					startAudioService(newImam);
				} else if (!pausedBeforeSettingsWindow) {
					imam.revive();
				}
			}
		} else {
			// For text changes, a loading dialog stays open until the rebuild ends. The waiter
			// thread polls every 10 ms, and since the UpdateTexts constructor has already cleared
			// textsReady, it cannot close the dialog early.
			showDialog(getContext().getResources().getString(R.string.LOADING));
			new UpdateTexts(MainActivity.this, true).execute();
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!textsReady) {
						SystemClock.sleep(10);
					}
					closeDialog();
				}
			}).start();
		}
	}

	/**
	 * A tap on the bar is ignored while busy. A paused imam on the displayed verse is revived, and
	 * a paused imam on another verse brings the display back to it. A prostration halt proceeds, a
	 * recitation with more to come is paused with the hint, and with no live recitation the
	 * VerseChange toast is shown.
	 */
	@Override
	public void onClick(View v) {
		if (!busy) {
			DhikrImam imam = null;
			if (Imam.getAliveImams().size() > 0) {
				imam = (DhikrImam) Imam.getAliveImams().get(0);
			}
			if (imam != null && imam.getVerse() != null && imam.isAlive()) {
				if (imam.isPaused()) {
					if (imam.getVerse().equals(currentVerse)) {
						if (vibrator != null) {
							vibrator.vibrate(50);
						}
						imam.revive();
					} else {
						if (vibrator != null) {
							vibrator.vibrate(10);
						}
						setPosition(imam.getVerse());
					}
				} else if (imam.getStatus() == Imam.PROSTRATION) {
					if (vibrator != null) {
						vibrator.vibrate(50);
					}
					imam.proceed();
				} else if (imam.getDhikr().getNumberOfVersesRemaining() > 1 || imam.getLoop()) {
					if (vibrator != null) {
						vibrator.vibrate(50);
					}
					imam.pause();

					runOnUiThread(new Runnable() {
						public void run() {
							if (runCount < 7) {
								Toast.makeText(getContext(), getResources().getString(R.string.PauseBeforeNext), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getContext(), getResources().getString(R.string.VerseChange), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * The dismiss is posted to the UI thread and reads mDialog when it runs, so it closes
	 * whichever dialog is current at that moment. Any exception from dismiss, including a field
	 * that is null by then, is swallowed, and the field is cleared in every case.
	 */
	protected void closeDialog() {
		if (mDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						mDialog = null;
					}
					mDialog = null;
				}
			});
		}
	}

	/**
	 * Only on the run whose count is exactly 11, the prompt opens 3500 ms later if the activity is
	 * still active; without a store app, the yes button does nothing.
	 */
	private void rateApp() {
		if (runCount == 11) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!activityStopped) {
						AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
								.setMessage(getResources().getString(R.string.RATEAPP))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=" + getPackageName()));
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException anfe) {
										}
									}
								}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).show();
						((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
						if (alert != null && !alert.isShowing()) {
							alert.show();
						}
					}
				}
			}, 3500);
		}
	}

	/**
	 * Builds the dialog on the UI thread, so it can be called from any thread; it cannot be
	 * cancelled by the user.
	 */
	protected void showDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new ProgressDialog(MainActivity.this);
				mDialog.setMessage(message);
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.show();
			}
		});
	}

	/**
	 * Runs the Parse query on the calling thread, which is the UI thread when called from resume.
	 * The record is applied only when its updatedAt is later than lastSync. Example: a record
	 * updated at 1000 with lastSync 900 is applied, while this device's own last save set lastSync
	 * to its own updatedAt and is skipped.
	 */
	private void sync() {
		if (ParseUtils.isSuccessfulLogin()) {
			showDialog(getResources().getString(R.string.SYNCING));
			ParseQuery<ParseObject> query = ParseQuery.getQuery("OnenessPathfinder");
			query.whereEqualTo("user", ParseUtils.getCurrentUser());
			try {
				parseObject = query.getFirst();
			} catch (ParseException e) {
			}

			// String fields are copied only when present in the record; booleans, ints and longs
			// are copied in every case.
			if (parseObject != null && parseObject.getUpdatedAt().getTime() > pref.getLong("lastSync", 0)) {
				if (parseObject.getString("quranReciter") != null) {
					editor.putString("quranReciter", parseObject.getString("quranReciter"));
				}
				if (parseObject.getString("quranReciter_alt") != null) {
					editor.putString("quranReciter_alt", parseObject.getString("quranReciter_alt"));
				}
				if (parseObject.getString("textReciter") != null) {
					editor.putString("textReciter", parseObject.getString("textReciter"));
				}
				if (parseObject.getString("textReciter_alt") != null) {
					editor.putString("textReciter_alt", parseObject.getString("textReciter_alt"));
				}
				if (parseObject.getString("openTexts") != null) {
					editor.putString("openTexts", parseObject.getString("openTexts"));
				}
				if (parseObject.getString("openTexts_alt") != null) {
					editor.putString("openTexts_alt", parseObject.getString("openTexts_alt"));
				}
				if (parseObject.getString("openMushaf") != null) {
					editor.putString("openMushaf", parseObject.getString("openMushaf"));
				}
				if (parseObject.getString("openMushaf_alt") != null) {
					editor.putString("openMushaf_alt", parseObject.getString("openMushaf_alt"));
				}
				if (parseObject.getString("bookmarks") != null) {
					editor.putString("bookmarks", parseObject.getString("bookmarks"));
				}
				editor.putBoolean("reciterLoop", parseObject.getBoolean("reciterLoop"));
				editor.putBoolean("reciterLoop_alt", parseObject.getBoolean("reciterLoop_alt"));
				editor.putBoolean("diacriticFree", parseObject.getBoolean("diacriticFree"));
				editor.putBoolean("diacriticFree_alt", parseObject.getBoolean("diacriticFree_alt"));
				editor.putInt("runCount", parseObject.getInt("runCount"));
				editor.putLong("lastUpdateCheck", parseObject.getLong("lastUpdateCheck"));
				editor.putBoolean("updateFailed", parseObject.getBoolean("updateFailed"));
				editor.putBoolean("keepClosedTextsOnDevice", parseObject.getBoolean("keepClosedTextsOnDevice"));
				editor.putInt("currentVerseIndex", parseObject.getInt("currentVerseIndex"));
				editor.putInt("scrollIndex", parseObject.getInt("scrollIndex"));
				editor.putBoolean("alternateWorkspace", parseObject.getBoolean("alternateWorkspace"));
				editor.apply();
			}
			closeDialog();
		}
	}

	/**
	 * Copies the synced preferences into the user's record, creating one when the query reports no
	 * record, and saves it synchronously.
	 */
	private void saveOnCloud() {
		ParseUtils.disablePersistentLogin();
		if (ParseUtils.isSuccessfulLogin()) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("OnenessPathfinder");
			query.whereEqualTo("user", ParseUtils.getCurrentUser());
			try {
				parseObject = query.getFirst();
			} catch (ParseException e) {
				// Only a missing record leads to a new one; on other errors nothing is saved.
				if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
					return;
				}
			}

			if (parseObject == null) {
				parseObject = new ParseObject("OnenessPathfinder");
			}

			// The same keys that sync reads are written here, each with the same default the rest
			// of the class uses.
			parseObject.put("user", ParseUtils.getCurrentUser());
			parseObject.put("quranReciter", pref.getString("quranReciter", QuranReciterList.AFASY.getName()));
			parseObject.put("quranReciter_alt", pref.getString("quranReciter_alt", QuranReciterList.AFASY.getName()));
			parseObject.put("textReciter", pref.getString("textReciter", ""));
			parseObject.put("textReciter_alt", pref.getString("textReciter_alt", ""));
			parseObject.put("reciterLoop", pref.getBoolean("reciterLoop", false));
			parseObject.put("reciterLoop_alt", pref.getBoolean("reciterLoop_alt", false));
			parseObject.put("runCount", pref.getInt("runCount", runCount));
			parseObject.put("lastUpdateCheck", pref.getLong("lastUpdateCheck", 0));
			parseObject.put("updateFailed", pref.getBoolean("updateFailed", false));
			parseObject.put("openTexts", pref.getString("openTexts", ""));
			parseObject.put("openTexts_alt", pref.getString("openTexts_alt", ""));
			parseObject.put("openMushaf", pref.getString("openMushaf", "QuranUthmani.txt"));
			parseObject.put("openMushaf_alt", pref.getString("openMushaf_alt", "QuranUthmani.txt"));
			parseObject.put("keepClosedTextsOnDevice", pref.getBoolean("keepClosedTextsOnDevice", true));
			parseObject.put("diacriticFree", pref.getBoolean("diacriticFree", false));
			parseObject.put("diacriticFree_alt", pref.getBoolean("diacriticFree_alt", false));
			parseObject.put("currentVerseIndex", pref.getInt("currentVerseIndex", 0));
			parseObject.put("scrollIndex", pref.getInt("scrollIndex", 0));
			parseObject.put("bookmarks", pref.getString("bookmarks", ""));
			parseObject.put("alternateWorkspace", pref.getBoolean("alternateWorkspace", false));

			// After a successful save, lastSync takes the server's updatedAt, so the next sync
			// skips this record unless another device saves a newer one. A failed save is ignored
			// and lastSync keeps its old value.
			try {
				parseObject.save();
				editor.putLong("lastSync", parseObject.getUpdatedAt().getTime());
				editor.apply();

			} catch (ParseException e) {
			}
		}
	}
}
