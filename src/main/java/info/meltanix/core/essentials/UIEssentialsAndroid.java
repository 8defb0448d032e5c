package info.meltanix.core.essentials;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

public class UIEssentialsAndroid {

	public static float dpToPx(Context context, float dp) {
		// Scales by display density: 60 dp on a screen of density 2.0 is 120 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * A context with a light dialog theme, so that dialogs look the same on every platform.
	 */
	public static Context getDialogContext(Activity activity) {
		return new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
	}

	/**
	 * The selected part of the view's text, or "" when nothing is selected.
	 */
	public static String getSelectedText(TextView view) {
		// The selection may run backwards, and -1 means no selection, so the lower end is clamped
		// at 0.
		int start = Math.max(0, Math.min(view.getSelectionStart(), view.getSelectionEnd()));
		int end = Math.max(view.getSelectionStart(), view.getSelectionEnd());
		// Equal ends (a caret) or no selection give "".
		if (end <= start) {
			return "";
		}
		return view.getText().subSequence(start, end).toString();
	}
}
