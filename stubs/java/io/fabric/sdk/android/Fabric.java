package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting kit loader, which no reachable registry serves. It starts
 * nothing and lets the app run.
 */
public final class Fabric {
	private Fabric() {
	}

	public static void with(Context context, Object... kits) {
	}
}
