/*
 * Tests ParseUtils' login dialog and its account checks under Robolectric. setUp logs out and
 * builds a plain Activity for each test, but the disabled-login state is not reset between tests.
 * offer calls initialize and asserts that a new dialog is showing. logIn fills that dialog,
 * presses the positive button and pumps the main looper until a toast answers. signUp creates
 * accounts whose emailVerified flag the test sets directly.
 */
package info.meltanix.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The methods run by name, so that the one disabling the login dialog comes last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParseUtilsTest {

	private Activity activity;

	@Before
	public void setUp() {
		ParseUser.logOut();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Opens the login dialog, which must be new and showing, and returns it. */
	private AlertDialog offer() {
		// Comparing the latest dialog before and after initialize proves that a new dialog was
		// created rather than an old one reused.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ParseUtils.initialize(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		assertTrue(ParseUtils.isDialogShowing());
		return dialog;
	}

	/** Logs in through a new dialog and returns the toast that answers, once the dialog is gone. */
	private String logIn(String email, String password) throws InterruptedException {
		AlertDialog dialog = offer();
		((EditText) dialog.findViewById(R.id.Emails)).setText(email);
		((EditText) dialog.findViewById(R.id.Password)).setText(password);
		int toasts = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A change in the toast count, not the toast's text, marks the answer, so a repeated
		// message is still noticed; the loop gives up after 500 rounds of 10 ms, about five
		// seconds.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(ParseUtils.isDialogShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	private static ParseUser signUp(String email, boolean verified) {
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setPassword("secret");
		user.put("emailVerified", verified);
		user.signUp();
		return user;
	}

	@Test
	public void offersLoginWhileNobodyIsLoggedInUntilDisabled() {
		AlertDialog dialog = offer();
		assertEquals(activity.getString(R.string.login_title), shadowOf(dialog).getTitle());
		// The negative button dismisses the dialog; idling runs the dismissal before the check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ParseUtils.isDialogShowing());

		ParseUtils.disablePersistentLogin();
		ParseUtils.initialize(activity);
		// After the login is disabled, initialize opens no dialog, so the latest one is still the
		// dismissed dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logsInOnlyVerifiedAccounts() throws InterruptedException {
		ParseUser verified = signUp("verified@test.example", true);
		signUp("unverified@test.example", false);

		// A wrong password gives invalid_login and leaves no current user.
		assertEquals(activity.getString(R.string.invalid_login), logIn("verified@test.example", "wrong"));
		assertNull(ParseUtils.getCurrentUser());

		// A correct password on an unverified account gives verify_account, and the login does not
		// count as successful.
		assertEquals(activity.getString(R.string.verify_account), logIn("unverified@test.example", "secret"));
		assertNull(ParseUtils.getCurrentUser());
		assertFalse(ParseUtils.isSuccessfulLogin());

		assertEquals(activity.getString(R.string.successful_login), logIn("verified@test.example", "secret"));
		assertSame(verified, ParseUtils.getCurrentUser());
		assertTrue(ParseUtils.isSuccessfulLogin());
		assertFalse(ParseUtils.isStaff());
		// isStaff reads the current user's staff field, so setting it on the same object turns the
		// result true without any save.
		verified.put("staff", true);
		assertTrue(ParseUtils.isStaff());

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// While a user is logged in, initialize opens no new dialog.
		ParseUtils.initialize(activity);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		ParseUser.logOut();
	}
}
