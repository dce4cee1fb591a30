/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Caught by the app; the stand-in never throws it (there is no server).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	/** The HTTP status. */
	public int error;
	/** The error the server sent. */
	public Error body;

	public static class Error {
		public String error;
		public String userError;
	}
}
