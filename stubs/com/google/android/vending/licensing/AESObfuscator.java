/*
 * Stand-in for Google Play's licence client (com.google.android.vending.licensing), which is not
 * served. It holds only what com.weldenia.service.CheckLiecenseService uses. Nothing is stored by
 * the stand-in policy, so nothing is obfuscated and no key is derived.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
