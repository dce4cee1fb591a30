/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Only what the app calls: the access type and whether the session is linked.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		DROPBOX, APP_FOLDER
	}

	boolean isLinked();

	void unlink();
}
