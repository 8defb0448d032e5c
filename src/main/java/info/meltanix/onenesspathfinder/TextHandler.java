/*
 * Static text helpers. One widens the blanks between words of text shown in the Quran typeface.
 * The other builds a four-line description of a section from QuranConstants and localized labels.
 */
package info.meltanix.onenesspathfinder;

import android.content.Context;
import android.graphics.Typeface;

import info.meltanix.quran.QuranConstants;

public class TextHandler {

    public TextHandler() {
    }

    public static String fixBlanks(String text, int fontSize) {
        // Nothing changes when the text is null or the Quran typeface is the default one.
        // Otherwise each space becomes 8, 7, 6, 5 or 4 spaces for sizes 18, 22, 26, 30 and 34, and
        // 6 for any other size. At size 22, "a b" becomes "a", seven spaces, then "b".
        if (text != null && !MainActivity.getTypeFace_Quran().equals(Typeface.DEFAULT)) {
            switch (fontSize) {
                case 18: {
                    text = text.replace(" ", "        ");
                    break;
                }
                case 22: {
                    text = text.replace(" ", "       ");
                    break;
                }
                case 26: {
                    text = text.replace(" ", "      ");
                    break;
                }
                case 30: {
                    text = text.replace(" ", "     ");
                    break;
                }
                case 34: {
                    text = text.replace(" ", "    ");
                    break;
                }
                default: {
                    text = text.replace(" ", "      ");
                    break;
                }
            }
        }
        return text;
    }

    public static String getSectionDetails(final Context context, final int sectionNo) {
        // Builds the name requested with code "ar", the meaning, the revelation order followed by
        // Mecca or Madina in parentheses, and the verse count. Each value comes after its label
        // and a space, one per line, with no trailing newline.
        final StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.SectionDetails_Name));
        sb.append(" ");
        sb.append(QuranConstants.getSectionName(sectionNo, "ar"));
        sb.append("\n");
        sb.append(context.getString(R.string.SectionDetails_Meaning));
        sb.append(" ");
        sb.append(QuranConstants.getSectionMeaning(sectionNo));
        sb.append("\n");
        sb.append(context.getString(R.string.SectionDetails_RevelationOrder));
        sb.append(" ");
        sb.append(QuranConstants.getSectionRevelationOrder(sectionNo));
        sb.append(" (");
        sb.append(QuranConstants.isMeccanSection(sectionNo) ? context.getString(R.string.Mecca) : context.getString(R.string.Madina));
        sb.append(")");
        sb.append("\n");
        sb.append(context.getString(R.string.SectionDetails_NumberOfVerses));
        sb.append(" ");
        sb.append(QuranConstants.getVerseCount(sectionNo));
        return sb.toString();
    }
}
