/*
 * Launches MainActivity with native graphics while Host serves a local folder, and passes a
 * goToVerse extra when that system property is set. It cancels any login dialog while it waits up
 * to two minutes for a verse to show or for the activity to finish. It then prints the app name,
 * the selected section and verse, each row's info and text, the swipe bar, which known dialog
 * fragments are attached, the showing alert messages and the toasts. Last, it draws the decor view
 * into a PNG and ends the controller.
 */
package info.meltanix.onenesspathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import info.meltanix.parse.ParseUtils;

/**
 * The start: runs the app under Robolectric against the stand-in server on stubs/www, prints what
 * the screen shows and saves target/screen.png. `mvn -q test -Dtest=Start [-DgoToVerse=N]`
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Serving starts before setup(), which runs create, start and resume, so requests made
		// during those steps can be answered.
		Host.serve(new File("stubs/www"));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("goToVerse") != null) {
			// A non-numeric property makes parseInt throw, so the run fails before launch.
			intent.putExtra("goToVerse", Integer.parseInt(System.getProperty("goToVerse")));
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final MainActivity activity = controller.get();
		// The login dialog is cancelled, as a user without an account would.
		Host.idleUntil(120000, () -> {
			if (ParseUtils.isDialogShowing()) {
				ShadowDialog.getLatestDialog().cancel();
			}
			// The wait ends when a verse is shown, or when the activity is finishing because it
			// closed itself; 120000 ms is the upper limit.
			return Host.verseShown(activity) || activity.isFinishing();
		});
		Host.idle(1500);

		System.out.println("== " + activity.getString(R.string.app_name));
		System.out.println("Section: " + ((Spinner) activity.findViewById(R.id.SectionSpinner)).getSelectedItem()
				+ "   Verse: " + ((Spinner) activity.findViewById(R.id.VerseSpinner)).getSelectedItem());
		ListView list = (ListView) activity.findViewById(R.id.TextList);
		ListAdapter rows = list.getAdapter();
		// The null check prints no rows when the list has no adapter yet; getView with a null view
		// builds a fresh row rather than reading the one on screen.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("-- row " + i + " [" + ((TextView) row.findViewById(R.id.TextInfo)).getText() + "]");
			System.out.println(((TextView) row.findViewById(R.id.TextContent)).getText().toString().trim());
		}
		System.out.println("Swipe bar: " + ((TextView) activity.findViewById(R.id.SwipeNavigation)).getText());
		for (String window : new String[]{"SettingsWindow", "GoToVerseWindow", "BookmarksWindow", "ShareTextWindow"}) {
			if (activity.getSupportFragmentManager().findFragmentByTag(window) != null) {
				System.out.println("Window: " + window);
			}
		}
		// The set drops a dialog recorded more than once and keeps the order in which the dialogs
		// were shown.
		for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			// Only alert dialogs that are still showing and have a non-empty message are printed.
			if (dialog.isShowing() && dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage().length() > 0) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		System.out.println("Toasts: " + Host.toasts);
		if (activity.isFinishing()) {
			System.out.println("The activity finished.");
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream creates no directories, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Host.end(controller);
	}
}
