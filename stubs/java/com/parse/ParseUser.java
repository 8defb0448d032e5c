/*
 * Stand-in for the Parse SDK's user: accounts kept in memory for the process. None exists until
 * a test signs one up (setUsername, setPassword, put("emailVerified", true or false), signUp());
 * no account is staff unless a test puts "staff". logIn makes the matching account the current
 * user; nobody is logged in at start. Unlike the real SDK, signUp() does not log in, and no
 * e-mail is sent or checked.
 */
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseUser extends ParseObject {

	private static final List<ParseUser> ACCOUNTS = new ArrayList<ParseUser>();
	private static volatile ParseUser currentUser;

	private String username;
	private String password;

	public ParseUser() {
		super("_User");
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Makes this an account that logIn accepts. */
	public void signUp() {
		synchronized (ACCOUNTS) {
			ACCOUNTS.add(this);
		}
	}

	/** Logs in the account with this username and password; OBJECT_NOT_FOUND when none has them. */
	public static ParseUser logIn(String username, String password) throws ParseException {
		synchronized (ACCOUNTS) {
			for (ParseUser account : ACCOUNTS) {
				if (username.equals(account.username) && password.equals(account.password)) {
					currentUser = account;
					return account;
				}
			}
		}
		throw new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters");
	}

	/** The logged-in user, null when nobody is. */
	public static ParseUser getCurrentUser() {
		return currentUser;
	}

	public static void logOut() {
		currentUser = null;
	}
}
