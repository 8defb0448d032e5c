/*
 * Lets the user choose a section and a verse number from two spinners, then tells the host
 * activity, which reads the choice back through getSelectedVerse. The host must implement
 * GoToVerseListener because onAttach casts to it. setVerses keeps the verse spinner in step with
 * the section spinner, and both start at the current verse when there is one.
 */
package info.meltanix.onenesspathfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranConstants;
import info.meltanix.quran.QuranicVerse;

/**
 * Dialog for picking a section and a verse. It starts at the current verse, and its button hands
 * the choice to the host activity.
 */
public class GoToVerseWindow extends DialogFragment {

	public interface GoToVerseListener {
		public void onGoToVerse(DialogFragment dialog);
	}

	private GoToVerseListener listener;
	private Spinner spinnerSection;
	private Spinner spinnerVerse;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException at attach time when the activity does not implement the
		// listener.
		listener = (GoToVerseListener) activity;
	}

	public QuranicVerse getSelectedVerse() {
		// Spinner positions are zero-based while sections and verses are one-based, so positions 1
		// and 4 give section 2, verse 5.
		return Quran.getVerse(spinnerSection.getSelectedItemPosition() + 1, spinnerVerse.getSelectedItemPosition() + 1);
	}

	/**
	 * The verse list is replaced only when the section's verse count differs, as in the browser.
	 */
	private void setVerses(int section) {
		String[] values = new String[Quran.getInSectionVerseCount(section)];
		// Keeping an adapter of the same size keeps the verse selection; moving between two
		// sections of equal length leaves verse 7 selected.
		if (spinnerVerse.getAdapter() == null || spinnerVerse.getAdapter().getCount() != values.length) {
			for (int i = 0; i < values.length; i++) {
				values[i] = String.valueOf(i + 1);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerVerse.setAdapter(adapter);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.go_to_verse, null);
		spinnerSection = (Spinner) view.findViewById(R.id.Spinner_GoToSection);
		spinnerVerse = (Spinner) view.findViewById(R.id.Spinner_GoToVerse);

		ArrayAdapter<String> sections = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, QuranConstants.getSectionNames_Formatted());
		sections.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSection.setAdapter(sections);

		QuranicVerse current = MainActivity.getCurrentVerse();
		if (current != null) {
			// The list is filled directly here so the verse selection below has items to land on,
			// before any listener is attached.
			spinnerSection.setSelection(current.getSectionNumber() - 1);
			setVerses(current.getSectionNumber());
			spinnerVerse.setSelection(current.getVerseNumber() - 1);
		}

		// The spinner also reports its initial selection once laid out; that section's count
		// matches, so setVerses leaves the list and the chosen verse alone.
		spinnerSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setVerses(pos + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		((Button) view.findViewById(R.id.Button_GoToSelectedVerse)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss so it can still read the spinners through
				// getSelectedVerse.
				listener.onGoToVerse(GoToVerseWindow.this);
				dismiss();
			}
		});

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.GoToVerse).setView(view).create();
	}
}
