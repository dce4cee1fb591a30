/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. The app's key and secret; the stand-in session does not check them.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
