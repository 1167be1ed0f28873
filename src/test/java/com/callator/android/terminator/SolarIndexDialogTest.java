/*
 * Starts SpaceWeatherServer with port 0 and a temporary folder, then routes the app's plain HTTP
 * requests to it through the http.proxyHost and http.proxyPort system properties. Each test writes
 * wwv.txt into that folder, holds the sun in Main to open SolarIndexDialog, and waits for its
 * downloads. It then checks the dialog's text views and the saved solar preferences. A bulletin
 * with the K-index line is shown and saved; without that line, the indices saved earlier remain.
 */
package com.callator.android.terminator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import spaceweather.SpaceWeatherServer;

/** Job 10: holding the sun shows the solar indices from the space-weather servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolarIndexDialogTest {
	/**
	 * A bulletin without the K-index sentence; a test appends K_LINE when it needs a complete one.
	 * The dialog shows and saves the text of the issue line.
	 */
	static final String BULLETIN = ":Product: Geophysical Alert Message wwv.txt\n"
			+ ":Issued: 2026 Dec 12 1205 UTC\n"
			+ "# Prepared by the US Dept. of Commerce, NOAA, Space Weather Prediction Center\n"
			+ "Solar-terrestrial indices for 11 December follow.\n"
			+ "Solar flux 152 and estimated planetary A-index 7.\n";
	static final String K_LINE = "The estimated planetary K-index at 1200 UTC on 12 December was 2.\n";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	SpaceWeatherServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new SpaceWeatherServer(0, mFolder.getRoot());
		// Plain HTTP connections in this JVM go through the proxy, so a request to any host
		// reaches the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
		// An 8x8 JPEG named latest.jpg for the image download; the test checks its width later.
		try (FileOutputStream out = new FileOutputStream(mFolder.newFile("latest.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@After
	public void stopServer() {
		// The proxy properties apply to the whole JVM, so they are cleared to keep them out of
		// other tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop();
	}

	/** Holds the sun, away from your location, and waits for the dialog's downloads. */
	static SolarIndexDialog holdTheSun() throws Exception {
		MainTest.manualLocation("50", "10", "JO50");
		Main main = MainTest.start();
		MainTest.hold(main, main.mIconLayerView.mSunCenter);
		SolarIndexDialog dialog = main.mSolarIndexDialog;
		// Polls every 50 ms, up to 100 times (about 5 s), idling the main looper so the dialog's
		// callbacks run, until both download flags are clear. After the last try it returns
		// anyway, and the assertions then report what was or was not shown.
		for (int i = 0; i < 100 && (dialog.mDownloadingIndices || dialog.mDownloadingImage); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	static void assertShown(SolarIndexDialog dialog, String sfi, String a, String k, String issued) {
		assertEquals(sfi, dialog.mSfiView.getText().toString());
		assertEquals(a, dialog.mApView.getText().toString());
		assertEquals(k, dialog.mKView.getText().toString());
		assertEquals(issued, dialog.mUpdatingView.getText().toString());
	}

	static void assertSaved(String sfi, String a, String k, String issued) {
		assertEquals(sfi, MainTest.prefs().getString("pref_solar_sfi", null));
		assertEquals(a, MainTest.prefs().getString("pref_solar_ap", null));
		assertEquals(k, MainTest.prefs().getString("pref_solar_k", null));
		assertEquals(issued, MainTest.prefs().getString("pref_solar_issued_time", null));
	}

	@Test
	public void holdingTheSunShowsAndSavesTheBulletinsIndicesAndTheSolarImage() throws Exception {
		Files.write(new File(mFolder.getRoot(), "wwv.txt").toPath(), (BULLETIN + K_LINE).getBytes(StandardCharsets.US_ASCII));
		SolarIndexDialog dialog = holdTheSun();

		assertShown(dialog, "152", "7", "2", "2026 Dec 12 1205 UTC");
		assertSaved("152", "7", "2", "2026 Dec 12 1205 UTC");
		assertEquals(8, dialog.mSolarImageView.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aBulletinWithoutTheKIndexLeavesTheSavedIndices() throws Exception {
		Files.write(new File(mFolder.getRoot(), "wwv.txt").toPath(), BULLETIN.getBytes(StandardCharsets.US_ASCII));
		// Indices saved ten minutes earlier (600000 ms), so the test can show that a bulletin
		// without the K index does not replace them.
		MainTest.prefs().edit().putLong("pref_solar_update_time", System.currentTimeMillis() - 600000L)
				.putString("pref_solar_sfi", "100").putString("pref_solar_ap", "5").putString("pref_solar_k", "1")
				.putString("pref_solar_issued_time", "2026 Dec 11 1205 UTC").commit();
		SolarIndexDialog dialog = holdTheSun();

		assertShown(dialog, "100", "5", "1", "2026 Dec 11 1205 UTC");
		assertSaved("100", "5", "1", "2026 Dec 11 1205 UTC");
	}
}
