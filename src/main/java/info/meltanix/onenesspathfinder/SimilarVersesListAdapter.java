/*
 * Renders lists of verses into verse_view rows, each showing the verse content in a large line
 * with its long notation below it. Rows are reused through a ViewHolder. Styling, padding, fonts
 * and the content source are set only when a row is inflated, and each call then binds the verse
 * at its position. The content source is the first loaded text in QuranicTextList. When there is
 * none, the verse's own Mushaf content is shown instead, with the Quran typeface, optional Arabic
 * reshaping and widened blanks. Font sizes come from MainActivity's preferences, with separate
 * keys for the alternate workspace.
 */
package info.meltanix.onenesspathfinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.core.toolkit.ArabicUtilities;
import info.meltanix.quran.QuranicVerse;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextList;

public class SimilarVersesListAdapter extends ArrayAdapter<QuranicVerse> {

    /**
     * Text used for the content line, or null for Mushaf content. It is assigned only when a row
     * is inflated and is shared by every row, recycled ones included.
     */
    private QuranicText txt;

    public SimilarVersesListAdapter(Context context, int textViewResourceId, QuranicVerse[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.verse_view, null);

            holder = new ViewHolder();
            // The content goes into TextInfo and the notation into TextContent, matching the
            // holder fields text and position.
            holder.text = (TextView) convertView.findViewById(R.id.TextInfo);
            holder.position = (TextView) convertView.findViewById(R.id.TextContent);

            holder.text.setTextColor(Color.BLACK);
            holder.position.setTextColor(Color.DKGRAY);

            // Define padding
            final int paddingX1 = Math.round(UIEssentialsAndroid.dpToPx(getContext(), 6));
            final int paddingX2 = Math.round(UIEssentialsAndroid.dpToPx(getContext(), 9));
            final int paddingX3 = Math.round(UIEssentialsAndroid.dpToPx(getContext(), 15));

            txt = QuranicTextList.getTextByOrder(0);

            // Set text size
            final int fontSize;
            // Texts default to 18 sp and Mushaf content to 28 sp; the alternate workspace reads
            // its own _alt keys.
            if (MainActivity.pref.getBoolean("alternateWorkspace", false)) {
                if (txt != null) {
                    fontSize = MainActivity.pref.getInt("textFontSize_alt", 18);
                } else {
                    fontSize = MainActivity.pref.getInt("mushafFontSize_alt", 28);
                }
            } else {
                if (txt != null) {
                    fontSize = MainActivity.pref.getInt("textFontSize", 18);
                } else {
                    fontSize = MainActivity.pref.getInt("mushafFontSize", 28);
                }
            }
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // Set horizontal view direction
            if (txt == null || txt.getIdentifier().isRightToLeft()) {
                holder.text.setPadding(paddingX2, paddingX1, paddingX3, 0);
                holder.position.setPadding(paddingX2, 0, paddingX3, 0);
                holder.text.setGravity(Gravity.RIGHT);
                holder.position.setGravity(Gravity.RIGHT);

                if (txt == null) {
                    holder.text.setTypeface(MainActivity.getTypeFace_Quran(), Typeface.BOLD);
                } else {
                    holder.text.setTypeface(MainActivity.getTypeFace_Text(), Typeface.BOLD);
                }
            } else {
                holder.text.setPadding(paddingX3, paddingX1, paddingX2, 0);
                holder.position.setPadding(paddingX3, 0, paddingX2, 0);
                holder.text.setGravity(Gravity.LEFT);
                holder.position.setGravity(Gravity.LEFT);
                holder.text.setTypeface(MainActivity.getTypeFace_Text(), Typeface.BOLD);
            }

            // Set bold
            holder.position.setTypeface(MainActivity.getTypeFace_Text(), Typeface.BOLD);
            // The notation line uses the text font size whatever the content source.
            holder.position.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    (MainActivity.pref.getBoolean("alternateWorkspace", false))
                            ? MainActivity.pref.getInt("textFontSize_alt", 18) : MainActivity.pref.getInt("textFontSize", 18));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get Verse
        QuranicVerse currentItem = getItem(position);

        // Set text
        String content;
        // Right-to-left content is reshaped with ArabicUtilities when the system lacks Arabic
        // support. Left-to-right texts are shown as returned.
        if (txt != null) {
            // Set content from one of the loaded texts
            content = txt.getVerseContent(currentItem);
            if (txt.getIdentifier().isRightToLeft() && !SystemEssentialsAndroid.ARABIC_LANGUAGE_SUPPORTED) {
                content = ArabicUtilities.reshapeSentence(content);
            }
        } else {
            // Set content from the Mushaf loaded
            content = currentItem.getContent();
            if (!SystemEssentialsAndroid.ARABIC_LANGUAGE_SUPPORTED) {
                content = ArabicUtilities.reshapeSentence(content);
            }
        }
        // Only Mushaf content gets its blanks widened, with the Mushaf font size choosing the
        // width.
        if (txt == null) {
            content = TextHandler.fixBlanks(content,
                    (MainActivity.pref.getBoolean("alternateWorkspace", false)) ? MainActivity.pref.getInt("mushafFontSize_alt", 28) : MainActivity.pref.getInt("mushafFontSize", 28));
        }
        holder.text.setText(content);

        // Set Position (Surah Name and Verse Ordinal)
        holder.position.setText(currentItem.toLongNotationString());

        return convertView;
    }

    private static class ViewHolder {
        TextView text;
        TextView position;
    }
}
