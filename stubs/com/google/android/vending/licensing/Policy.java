/*
 * Stand-in for Google Play's licence client (com.google.android.vending.licensing), which is not
 * served. It holds only what com.weldenia.service.CheckLiecenseService uses: the reasons it
 * compares against in dontAllow.
 */
package com.google.android.vending.licensing;

/**
 * Licence policy; here only the reason codes a callback receives.
 */
public interface Policy {

	int NOT_LICENSED = 0x0231;

	int RETRY = 0x0123;
}
