package com.callator.android.terminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The jobs, each through Main as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	static Main start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		draw(main);
		return main;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens the settings screen and returns from it, as Main hears it. */
	static void returnFromSettings(Main main) {
		main.onClickSettings(null);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		draw(main);
	}

	/** The viewport's centre as a fraction of the map's width. */
	static double centre(MapView map) {
		int[] vp = map.getViewport();
		return (vp[0] + vp[2] / 2.0) % vp[4] / vp[4];
	}

	/** Runs what is queued and draws the window, as a device's frame does. */
	static void draw(Main main) {
		shadowOf(Looper.getMainLooper()).idle();
		View window = main.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void startDrawsDayUnderTheSunAndNightOppositeIt() {
		Main main = start();
		int[] sun = main.mIconLayerView.mSunCenter;
		int width = main.mMapView.getWidth(), height = main.mMapView.getHeight();
		int[] opposite = { (sun[0] + width / 2) % width, height - 1 - sun[1] };

		assertEquals(ShadowView.PIXEL_DAY, main.mShadowView.getPixel(sun));
		assertEquals(ShadowView.PIXEL_NIGHT, main.mShadowView.getPixel(opposite));
	}

	@Test
	public void turningTheHighResMapOffReloadsTheMapAndStopsZoomAtLevelTwo() {
		Main main = start();
		int highResWidth = main.mMapView.getViewport()[4];
		prefs().edit().putBoolean("pref_highres_map", false).commit();
		returnFromSettings(main);

		assertEquals(highResWidth / 2, main.mMapView.getViewport()[4]);
		for (int i = 0; i < 3; i++) {
			main.onClickZoomIn(null);
		}
		assertEquals(2, main.mMapView.getZoom());
		assertFalse(main.mZoomInButton.isEnabled());
	}

	@Test
	public void switchingToTheHighResMapKeepsTheCentreOfAZoomedView() {
		prefs().edit().putBoolean("pref_highres_map", false).putBoolean("pref_manual_location", true)
				.putString("pref_manual_latitude", "10").putString("pref_manual_longitude", "10").commit();
		Main main = start();
		main.onClickZoomIn(null);
		main.mMapView.shift(main.mMapView.getWidth() / 2, 0);
		double eastern = centre(main.mMapView);
		assertTrue(eastern > 0.5);

		prefs().edit().putBoolean("pref_highres_map", true).commit();
		returnFromSettings(main);
		assertEquals(1800, main.mMapView.getViewport()[4]);
		assertEquals(eastern, centre(main.mMapView), 0.002);
	}
}
