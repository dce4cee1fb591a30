/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Base of the exceptions the app catches around an upload.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException() {
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
