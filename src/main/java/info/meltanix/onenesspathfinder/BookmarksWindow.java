/*
 * Builds a list dialog from the bookmarks MainActivity holds when the dialog is created; each row
 * shows the verse in long notation, with the note on a second line when it is not empty.
 */
package info.meltanix.onenesspathfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import info.meltanix.quran.bookmark.QuranicBookmark;

import java.util.List;

/**
 * Lists the bookmarks, each with its verse and note. Tapping one moves the browser there.
 */
public class BookmarksWindow extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once; the click listener indexes this same list, so rows and bookmarks stay
		// aligned.
		final List<QuranicBookmark> bookmarks = MainActivity.bookmarkList.getBookmarks();
		String[] items = new String[bookmarks.size()];
		for (int i = 0; i < items.length; i++) {
			QuranicBookmark bookmark = bookmarks.get(i);
			items[i] = bookmark.getVerse().toLongNotationString() + (bookmark.getNote().isEmpty() ? "" : "\n" + bookmark.getNote());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Bookmarks)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).setPosition(bookmarks.get(which).getVerse());
						// Closed after moving, so the list does not stay over the new verse.
						dismiss();
					}
				}).create();
	}
}
