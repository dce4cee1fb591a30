/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. Its sign-in is a plain stand-in that links at once: startAuthentication opens no
 * browser and hands out a made-up local token pair, which authenticationSuccessful /
 * finishAuthentication / getAccessTokenPair then report as the SDK's do. The token pair is only
 * this stand-in session's; it grants nothing anywhere.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

	private static final String STAND_IN_KEY = "standin-key";
	private static final String STAND_IN_SECRET = "standin-secret";

	private AccessTokenPair mAccessTokenPair;
	private AccessTokenPair mPendingTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type,
			AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	/**
	 * Signs in at once with the stand-in's token pair; finishAuthentication links it.
	 */
	public void startAuthentication(Context context) {
		mPendingTokenPair = new AccessTokenPair(STAND_IN_KEY, STAND_IN_SECRET);
	}

	public boolean authenticationSuccessful() {
		return mPendingTokenPair != null;
	}

	/**
	 * Links the session with the token pair of the sign-in that succeeded.
	 *
	 * @throws IllegalStateException when no sign-in succeeded, as the SDK does
	 */
	public void finishAuthentication() throws IllegalStateException {
		if (mPendingTokenPair == null) {
			throw new IllegalStateException();
		}
		mAccessTokenPair = mPendingTokenPair;
		mPendingTokenPair = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	@Override
	public void unlink() {
		mAccessTokenPair = null;
	}
}
