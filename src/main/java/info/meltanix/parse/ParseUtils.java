package info.meltanix.parse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Sign-in for the cloud sync. While nobody is logged in, initialize offers a login dialog until
 * disablePersistentLogin is called; the app calls that on every pause, so the dialog appears at
 * most once, on the first resume of the process.
 */
public class ParseUtils {

	private static volatile boolean loginDisabled = false;
	/**
	 * Holds the last dialog built, and isDialogShowing reports only on it.
	 */
	private static AlertDialog dialog;

	/**
	 * Shows the login dialog (e-mail and password) unless someone is logged in or the dialog was
	 * disabled. OK logs in off the UI thread and toasts the outcome; Cancel closes.
	 */
	public static void initialize(final Activity activity) {
		// Any current user, verified or not, suppresses the dialog.
		if (loginDisabled || ParseUser.getCurrentUser() != null) {
			return;
		}
		final View view = activity.getLayoutInflater().inflate(R.layout.login, null);
		dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.login_title)
				.setIcon(R.drawable.ic_launcher)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The fields are read on the UI thread before the worker starts.
						final String email = ((EditText) view.findViewById(R.id.Emails)).getText().toString();
						final String password = ((EditText) view.findViewById(R.id.Password)).getText().toString();
						// ParseUser.logIn blocks on the network, so it runs off the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final int message = logIn(email, password);
								// Toasts must be shown on the UI thread. message is a string
								// resource id.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Logs in and returns the message to show: an account whose e-mail is not verified is logged
	 * out again.
	 */
	private static int logIn(String email, String password) {
		try {
			ParseUser user = ParseUser.logIn(email, password);
			if (!user.getBoolean("emailVerified")) {
				// After this logout there is no current user, so initialize may offer the dialog
				// again until it is disabled.
				ParseUser.logOut();
				return R.string.verify_account;
			}
			return R.string.successful_login;
		} catch (ParseException e) {
			// Wrong credentials and network failures alike give invalid_login.
			return R.string.invalid_login;
		}
	}

	public static boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	/** A user with a verified e-mail is logged in. */
	public static boolean isSuccessfulLogin() {
		ParseUser user = ParseUser.getCurrentUser();
		// A missing "emailVerified" field reads as false.
		return user != null && user.getBoolean("emailVerified");
	}

	public static ParseUser getCurrentUser() {
		return ParseUser.getCurrentUser();
	}

	/** Someone is logged in and that user's "staff" is true. */
	public static boolean isStaff() {
		ParseUser user = ParseUser.getCurrentUser();
		// A missing "staff" field reads as false.
		return user != null && user.getBoolean("staff");
	}

	/** The login dialog is not offered again in this process. */
	public static void disablePersistentLogin() {
		loginDisabled = true;
	}
}
