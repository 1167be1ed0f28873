package com.callator.android.terminator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
