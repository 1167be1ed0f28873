package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, whose served SDK no longer has these members. It
 * keeps the calls that the app makes and sends nothing anywhere.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	/**
	 * Empty here, unlike Flurry's SDK.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId) {
	}
}
