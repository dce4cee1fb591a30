/*
 * Stand-in for Google Play's licence client (com.google.android.vending.licensing), which is not
 * served. It holds only what com.weldenia.service.CheckLiecenseService uses. The stand-in never
 * allows: every check ends in dontAllow(Policy.NOT_LICENSED).
 */
package com.google.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
