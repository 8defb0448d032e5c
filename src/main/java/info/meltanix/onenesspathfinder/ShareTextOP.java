/*
 * A read-only text view that turns the user's copying or selecting into a ShareActionsDialog for
 * that text. Every constructor runs init, which prepares the view by API level. Below level 11, a
 * long press copies the whole text and shares it. Otherwise the text becomes selectable, and
 * selection and context-menu events drive sharing. Every path goes through share, which tidies the
 * text and keeps at most one dialog open. The dialog calls equals on the language, so setLanguage
 * must be called before the first share.
 */
package info.meltanix.onenesspathfinder;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;

public class ShareTextOP extends TextView {

    // Context
    private final Context context;

    // Support Flag
    private boolean supported;

    // Intent
    private Intent shareIntent;

    // Lang
    private String lang;

    // Dialog of the latest share
    private ShareActionsDialog shareDialog;

    public ShareTextOP(final Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ShareTextOP(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ShareTextOP(final Context context, final AttributeSet attrs,
                       final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * False only below API level 11, where the long-press fallback replaces selection.
     */
    public boolean isSupported() {
        return supported;
    }

    public void setLanguage(String l) {
        this.lang = l;
    }

    private void init() {
        setBackgroundResource(android.R.color.transparent);
        supported = true;

        // Prepare the share intent
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Copy text to clipboard for some platforms (Android < 3.0)
        if (SystemEssentialsAndroid.ANDROID_API_CODE < 11) {
            supported = false;
            // Below API 11 the view gets scrolling. A long press copies the whole text, since
            // selection isn't enabled on these levels.
            setMovementMethod(new ScrollingMovementMethod());
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Copies and shares the full text, not a selection; returning true consumes
                    // the long press.
                    clipboard.setText(ShareTextOP.this.getText().toString());
                    Toast.makeText(context, getResources().getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show();
                    share(ShareTextOP.this.getText().toString());
                    return true;
                }
            });
        } else {
            // From API 11 the user selects text directly, and onSelectionChanged and
            // onTextContextMenuItem then trigger sharing.
            setTextIsSelectable(true);
        }
    }

    private void share(String txt) {
        // Runs of two or three spaces are collapsed; for example "a   b" becomes "a b". Longer
        // runs are only partly reduced. Text that is empty after trimming opens no dialog; other
        // text replaces the dialog of an earlier share.
        String s = txt.replace("   ", " ").replace("  ", " ").trim();
        if (!s.equals("")) {
            if (shareDialog != null) {
                shareDialog.dismiss();
            }
            shareDialog = new ShareActionsDialog(getContext(), s, lang);
            shareDialog.show();
        }
    }

    @Override
    public boolean showContextMenu() {
        return super.showContextMenu();
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A non-empty selection opens the dialog at once on API 18 and up. On lower levels, only
        // the context-menu items below share.
        if (selStart != selEnd) {
            if (SystemEssentialsAndroid.ANDROID_API_CODE >= 18) {
                share(UIEssentialsAndroid.getSelectedText(this));
            }
        }
    }

    @Override
    protected void onCreateContextMenu(final ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        // The selection is read before the superclass handles the item, so copy and cut share what
        // was selected when the item was chosen.
        final String s = UIEssentialsAndroid.getSelectedText(this);
        final boolean res = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.copy: {
                Toast.makeText(context, getResources().getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show();
                share(s);
                break;
            }
            case android.R.id.cut: {
                Toast.makeText(context, getResources().getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show();
                share(s);
                break;
            }
            case android.R.id.selectAll: {
                Toast.makeText(context, getResources().getString(R.string.COPIED_TO_CLIPBOARD), Toast.LENGTH_SHORT).show();
                // Select all reads the selection again after the superclass has applied it, so the
                // whole text is shared.
                share(UIEssentialsAndroid.getSelectedText(this));
                break;
            }
        }
        // The superclass result is returned unchanged, so the toasts and the dialog don't change
        // whether the item counts as handled.
        return res;
    }
}
