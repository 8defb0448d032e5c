/*
 * A retained dialog fragment that lets the user pick which version of the current verse to share.
 * It sends that version through the system chooser and also copies it to the clipboard.
 * onCreateDialog reads the mushaf preference from MainActivity's shared preferences and fills a
 * spinner with an optional Mushaf entry, followed by the author of each loaded text. The button
 * handler maps the spinner position back to a source, builds the message and dismisses the
 * fragment. The verse always comes from MainActivity.getCurrentVerse at click time.
 */
package info.meltanix.onenesspathfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import info.meltanix.quran.Quran;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextList;

public class ShareTextWindow extends DialogFragment {

    private View mView;

    public interface GoToVerseListener {
        public void onGoToVerse(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is kept across configuration changes, which is why onDestroyView checks
        // getRetainInstance before clearing the dismiss message.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null); // keeps the retained dialog from
            // being dismissed when its view is destroyed
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Prepare the share intent
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate
        mView = inflater.inflate(R.layout.share_text, null);

        final Spinner spinner = (Spinner) mView.findViewById(R.id.Spinner_ShareText);
        final Button button = (Button) mView.findViewById(R.id.Button_ShareText);

        // Select Default Mushaf
        final String mushaf;
        // The alternate workspace has its own key, and both default to QuranUthmani.txt. The
        // Mushaf entry is therefore left out only when an empty name is stored.
        if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
            mushaf = MainActivity.pref.getString("openMushaf_alt", "QuranUthmani.txt");
        } else {
            mushaf = MainActivity.pref.getString("openMushaf", "QuranUthmani.txt");
        }

        final int textCount = QuranicTextList.getTextCount();
        // One extra slot is reserved for the Mushaf entry, and count is lowered again once that
        // entry is written, so the loop copies exactly textCount authors. With 3 texts and a
        // mushaf set, the array has 4 items: Mushaf at 0 and texts 0 to 2 at positions 1 to 3.
        int count = textCount;
        if (!mushaf.isEmpty()) {
            count++;
        }

        final String[] txts = new String[count];
        int i = 0, j = 0;
        if (!mushaf.isEmpty()) {
            txts[i++] = getString(R.string.Mushaf);
            count--;
        }
        while (j < count) {
            txts[i++] = QuranicTextList.getTextByOrder(j++).getIdentifier().getAuthor();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text, txts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt, author, content;
                int txtId = spinner.getSelectedItemPosition();
                // Position 0 means the Mushaf only when that entry exists. Otherwise the position
                // is shifted down by one to get the text order, so position 2 reads text 1.
                if (txtId == 0 && !mushaf.isEmpty()) {
                    author = "";
                    content = Quran.getVerseContent(MainActivity.getCurrentVerse());
                } else {
                    if (!mushaf.isEmpty()) {
                        txtId--;
                    }
                    QuranicText qt = QuranicTextList.getTextByOrder(txtId);
                    author = qt.getIdentifier().getAuthor();
                    content = qt.getVerseContent(MainActivity.getCurrentVerse());
                }
                // The message is the verse content, a blank line, then the long verse notation,
                // with the author in parentheses when there is one. The subject is the notation
                // alone.
                txt = content + "\n\n" + MainActivity.getCurrentVerse().toLongNotationString() + (author.equals("") ? "" : " (" + author + ")");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainActivity.getCurrentVerse().toLongNotationString());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareText)));
                // The same message is copied to the clipboard through the application context
                // after the chooser starts.
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(txt);
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        builder.setView(mView);
        AlertDialog res = builder.create();
        // A touch outside the dialog cancels it without sharing.
        res.setCanceledOnTouchOutside(true);
        return res;
    }
}
