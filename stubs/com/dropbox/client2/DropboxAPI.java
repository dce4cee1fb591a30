/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2). That SDK is not served and the
 * server API it spoke to is retired, so this stand-in holds only what the app calls
 * (SMSBackupService, BackupAndRestore) and keeps the "Dropbox" on this machine.
 *
 * Where uploads go: the folder named by the Java system property "dropbox.stub.dir"; when that is
 * not set, the folder "Dropbox" in external storage (Environment.getExternalStorageDirectory()).
 * The Dropbox path the caller gives is kept under that folder, so "/AutoSMSSender/a.xml" is written
 * to <folder>/AutoSMSSender/a.xml. An upload on an unlinked session throws DropboxUnlinkedException,
 * as the SDK does.
 */
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {

	/** System property naming the stand-in's "Dropbox" folder. */
	public static final String STAND_IN_DIR_PROPERTY = "dropbox.stub.dir";

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * The folder that stands for the Dropbox account.
	 */
	public static File getStandInDir() {
		String dir = System.getProperty(STAND_IN_DIR_PROPERTY);
		if (dir != null && dir.length() > 0) {
			return new File(dir);
		}
		return new File(Environment.getExternalStorageDirectory(), "Dropbox");
	}

	/**
	 * Returns a request that writes the stream to the path under the stand-in folder, replacing a
	 * file already there, when upload() is called. The listener is not used.
	 */
	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
			ProgressListener listener) throws DropboxException {
		if (!mSession.isLinked()) {
			throw new DropboxUnlinkedException();
		}
		return new FileUploadRequest(new File(getStandInDir(), path), is);
	}

	public interface UploadRequest {
		void upload() throws DropboxException;
	}

	private static class FileUploadRequest implements UploadRequest {
		private final File mTarget;
		private final InputStream mStream;

		FileUploadRequest(File target, InputStream stream) {
			mTarget = target;
			mStream = stream;
		}

		@Override
		public void upload() throws DropboxException {
			try {
				mTarget.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(mTarget);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = mStream.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					mStream.close();
				}
			} catch (IOException e) {
				throw new DropboxIOException(e);
			}
		}
	}
}
