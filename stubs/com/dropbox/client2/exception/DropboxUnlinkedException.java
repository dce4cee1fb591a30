/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Thrown by an upload on a session that is not linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
}
