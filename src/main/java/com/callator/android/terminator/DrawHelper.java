/*
 * Holds cosine, sine and arcsine tables sampled at a fixed number of steps for fast lookups by
 * nearest index. It also allocates bitmaps with one retry after an out-of-memory error. Finally,
 * it draws a horizontally wrapping window of a map bitmap onto a canvas, splitting the draw in two
 * where the window crosses the bitmap's right edge.
 */
package com.callator.android.terminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class DrawHelper {

	static final double HALF_PI = Math.PI/2;
	static final double TWO_PI = Math.PI*2;
	
	Context mCtx;
	
	/**
	 * Each table has steps + 1 entries, so the index steps, for an angle of 2π or a sine of 1, is
	 * valid.
	 */
	double mCosArray[], mSinArray[], mAsinArray[];
	int mTrigSteps;
	Bitmap mMyLocationBitmap;
	
	Rect mSrcRect = new Rect();
	RectF mDestRectF = new RectF();

	public DrawHelper(Context ctx, int steps) {
		mCtx = ctx;
		mTrigSteps = steps;
		mCosArray = new double[mTrigSteps + 1];
		mSinArray = new double[mTrigSteps + 1];
		mAsinArray = new double[mTrigSteps + 1];
		
		fillTrigArrays();
	}

	private void fillTrigArrays() {
		// With 360 steps, entry i holds the value at i degrees, and asin entry i holds asin(2i/360
		// - 1).
		for (int i = 0; i <= mTrigSteps; i++) {
			// Get cosine in radians
			mCosArray[i] = Math.cos(i * TWO_PI / mTrigSteps);
			// Get sine in radians
			mSinArray[i] = Math.sin(i * TWO_PI / mTrigSteps);
			// Get arcsine in radians (range -1 to +1)
			mAsinArray[i] = Math.asin((2 * (double) i / mTrigSteps) - 1.0);
		}
	}

	public double getCos(double radians) {
		// Only one 2π shift is applied, so only inputs from -2π to 2π give an index inside the
		// table.
		if (radians < 0) {
			radians += 2 * Math.PI;
		}
		// Rounds to the nearest sample. With 360 steps, 0.5 radians maps to 28.65, so index 29.
		int array_index = (int) Math
				.round((radians / (TWO_PI))
						* mTrigSteps);
		return mCosArray[array_index];
	}

	public double getSin(double radians) {
		if (radians < 0) {
			radians += 2 * Math.PI;
		}
		int array_index = (int) Math
				.round((radians / (TWO_PI))
						* mTrigSteps);
		return mSinArray[array_index];
	}

	public double getAsin(double sin) {
		// We'll be indexing off of the sine value, which is a number
		// in the range -1 to 1
		int array_index = (int) Math.round(((1.0 + sin) * mTrigSteps) / 2.0);
		// A sine of 0 gives index steps/2, which is asin 0 = 0. Inputs outside -1 to 1 fall
		// outside the table.
		return mAsinArray[array_index];
	}

	public boolean drawMapToBitmap(Canvas canvas, Bitmap mapBitmap,
			int[] mapViewport, int viewShift, Paint bmPaint) {

		return true;
	}

	public Bitmap createBitmapWithOomCheck(int width, int height,
			Bitmap.Config config) {
		Bitmap bitmap;

		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			Log.e(Main.TAG, "dh.createBitmapWithOomCheck OOM retry");
			// Retries only once. A second OutOfMemoryError propagates to the caller.
			System.gc();
			bitmap = Bitmap.createBitmap(width, height, config);
		}

		return bitmap;
	}

	public void drawBitmapToViewport(Canvas canvas, Bitmap mapBitmap,
			int[] mapViewport, int viewShift, Paint bmPaint) {
		// mapViewport holds x, y, width and height in view units, plus, at index 4, the width that
		// the whole bitmap spans in those units.
		if (mapBitmap == null || mapViewport[4] <= 0)
			return; // no bitmap or no zoom

		// Source bitmap
		int mapWidth = mapBitmap.getWidth();

		// Scaled viewport
		int[] myViewport = new int[4];

		// Calculate scale factor
		float factor = ((float) mapViewport[4] / (float) mapWidth);

		// Scale viewport
		for (int i = 0; i < 4; i++) {
			// Dividing by the factor turns view units into bitmap pixels. A 2048-pixel bitmap with
			// index 4 at 4096 gives a factor of 2, so a view x of 1000 becomes 500.
			myViewport[i] = Math.round((float) (mapViewport[i] / factor));
		}

		// Adding the width before the remainder keeps the result non-negative for shifts down to
		// minus one width.
		myViewport[0] = (myViewport[0] + viewShift + mapBitmap.getWidth())
				% mapBitmap.getWidth();

		// Ok, lets draw the map on the Canvas with the size and location
		// determined by the scaled viewport
		if (myViewport[0] + myViewport[2] <= mapBitmap.getWidth()) {
			// single draw
			mSrcRect.set(myViewport[0], myViewport[1], myViewport[0]
					+ myViewport[2], myViewport[1] + myViewport[3]);
			// The destination height is half the canvas width, a 2:1 aspect.
			mDestRectF.set(0, 0, canvas.getWidth(), canvas.getWidth() / 2);
			canvas.drawBitmap(mapBitmap, mSrcRect, mDestRectF, bmPaint);
		} else {
			// double draw
			int edge = Math.round((float)
					(canvas.getWidth() * (myViewport[0] + myViewport[2] - mapBitmap
					.getWidth())) / (float) myViewport[2]);

			// draw 1st half
			mSrcRect.set(myViewport[0], myViewport[1], mapBitmap.getWidth(),
					myViewport[1] + myViewport[3]);
			// edge is the share of canvas width taken by the wrapped part. With a bitmap of 1000,
			// x of 900, width of 200 and a canvas of 800, edge is 400: pixels 900 to 1000 go to 0
			// to 400, and pixels 0 to 100 go to 400 to 800.
			mDestRectF.set(0, 0, canvas.getWidth() - edge,
					canvas.getWidth() / 2);
			canvas.drawBitmap(mapBitmap, mSrcRect, mDestRectF, bmPaint);

			// draw 2nd half
			mSrcRect.set(0, myViewport[1], myViewport[2]
					- (mapBitmap.getWidth() - myViewport[0]), myViewport[1]
					+ myViewport[3]);
			mDestRectF.set(canvas.getWidth() - edge, 0, canvas.getWidth(),
					canvas.getWidth() / 2);
			canvas.drawBitmap(mapBitmap, mSrcRect, mDestRectF, bmPaint);
		} 
	}
}
