/*
 * Stand-in for Google Play's licence client (com.google.android.vending.licensing), which is not
 * served. It holds only what com.weldenia.service.CheckLiecenseService uses. The stand-in checker
 * never asks a server, so this policy keeps nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
