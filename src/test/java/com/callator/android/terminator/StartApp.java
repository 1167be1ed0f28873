package com.callator.android.terminator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the README's start command does: not a test. It lets the
 * update timer tick once, prints the clock text and writes the window to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Runs the tasks that setup() posted to the main looper, so the first views are laid out
		// and filled before the clock is read.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(Main.UPDATE_TIMER_INTERVAL / 4);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(((TextView) main.findViewById(R.id.map_clock)).getText());

		View window = main.getWindow().getDecorView();
		// createBitmap throws when either size is zero, so this needs the decor view to be laid
		// out by setup().
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target folder must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
