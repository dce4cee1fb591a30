/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Caught by the app; the stand-in never throws it.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
}
