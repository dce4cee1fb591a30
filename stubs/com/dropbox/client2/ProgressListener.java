/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Only the type DropboxAPI.putFileOverwriteRequest takes; the app passes null and the
 * stand-in reports no progress.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
}
