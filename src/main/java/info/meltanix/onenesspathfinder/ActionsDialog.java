/*
 * Shows a three-button menu for the verse MainActivity reports as current, and every button closes
 * the menu before its action runs. Going to a verse and sharing open further dialog fragments
 * through MainActivity's shared fragment manager. Similar verses come from Quran.getSimilarVerses
 * and are offered in a list whose chosen row moves the activity to that verse.
 */
package info.meltanix.onenesspathfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;

/**
 * The actions on the current verse: go to another verse, share it, or list the verses similar
 * to it.
 */
public class ActionsDialog extends Dialog implements View.OnClickListener {

	private final MainActivity activity;

	public ActionsDialog(MainActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.actions_dialog);
		findViewById(R.id.Button_GoToVerse).setOnClickListener(this);
		findViewById(R.id.Button_Share).setOnClickListener(this);
		findViewById(R.id.Button_SimilarVerses).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed first so that the menu is gone behind whatever the chosen action shows.
		dismiss();
		switch (v.getId()) {
			case R.id.Button_GoToVerse: {
				new GoToVerseWindow().show(MainActivity.fragmentManager, "GoToVerseWindow");
				break;
			}
			case R.id.Button_Share: {
				new ShareTextWindow().show(MainActivity.fragmentManager, "ShareTextWindow");
				break;
			}
			case R.id.Button_SimilarVerses: {
				// The search compares the current verse's words with every other line of the
				// current mushaf text and returns at most 20 verses.
				final QuranicVerse[] verses = Quran.getSimilarVerses(MainActivity.getCurrentVerse());
				if (verses.length == 0) {
					Toast.makeText(activity, activity.getString(R.string.NoSimilarVerses), Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.SimilarVerses)
							.setAdapter(new SimilarVersesListAdapter(activity, R.layout.verse_view, verses), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is the tapped row's position, and it matches an index
									// into verses because the adapter was built from that same
									// array.
									activity.setPosition(verses[which]);
								}
							}).show();
				}
				break;
			}
		}
	}
}
