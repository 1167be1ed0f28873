package com.callator.android.terminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class MapView extends ImageView {

	Bitmap mMap;

	int mMapWidth, mMapHeight; // the width/height of the last loaded map

	int mViewportLeft, mViewportTop; // the current viewport rectangle within
										// the map
	int mViewportWidth, mViewportHeight;

	double mViewportPxRadian; // scale factor

	static final int ZOOM_MIN = 0;
	static final int ZOOM_MID = 1;
	static final int ZOOM_MAX_LOWRES = 2;
	static final int ZOOM_MAX = 3;

	static final int MAP_TOPOGRAPHY = 1;
	static final int MAP_POLITICAL_BLANK = 2;
	static final int MAP_POLITICAL_NAMES = 3;
	static final int MAP_DXCC = 4;
	static final int MAP_DEFAULT = MAP_TOPOGRAPHY;

	int mZoom;
	int[] mZoomViewportWidth;
	int[] mZoomViewportHeight;

	double mHomeLatitude;
	double mHomeLongitude;

	boolean mHighResMapping;

	static final boolean MAP_DOWNSAMPLE = false; // 2x downsampling of maps for
													// low-mem devices?

	boolean mIsMeasured = false;
	boolean mGoHomePending = false; // true if we called before the view has
									// a valid size

	int mToShiftPx = 0;

	static final int TROPICS_COLOR = 0xff888888;

	int mMapType;

	Rect mSrcRect = new Rect();

	RectF mDestRectF = new RectF();

	Context mCtx;

	Button mZoomInButton, mZoomOutButton;

	// Horizontal offset of the center of the map
	// expressed in radians (H), indexed with mMapType
	double[] mMapCenterH = { 0.0, 0.0, Math.toRadians(10),
			Math.toRadians(10), Math.toRadians(10) };

	// we index this with mMapType (name, notext, ...)
	int[] mMapResource = { 0, R.drawable.map_topography_1800,
			R.drawable.map_political_notext_1800, R.drawable.map_political_1800,
			R.drawable.map_political_dx_1800, };

	BitmapFactory.Options mMapOptions = new BitmapFactory.Options();

	DrawHelper mDh;

	public MapView(Context context) {
		super(context);
		mZoom = ZOOM_MIN;
		mZoomViewportWidth = new int[4];
		mZoomViewportHeight = new int[4];
		mViewportPxRadian = 0.0;
		if (mCtx == null) {
			mCtx = context;
			mDh = new DrawHelper(mCtx, 0);
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mZoom = ZOOM_MIN;
		mZoomViewportWidth = new int[4];
		mZoomViewportHeight = new int[4];
		mViewportPxRadian = 0.0;
		if (mCtx == null) {
			mCtx = context;
			mDh = new DrawHelper(mCtx, 0);
		}
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mZoom = ZOOM_MIN;
		mZoomViewportWidth = new int[4];
		mZoomViewportHeight = new int[4];
		mViewportPxRadian = 0.0;
		if (mCtx == null) {
			mCtx = context;
			mDh = new DrawHelper(mCtx, 0);
		}
	}

	public void pause() {
		if (mMap != null) {
			mMap.recycle();
			mMap = null;
		}
	}

	public void resume() {
		if (mMap == null) {
		}
	}

	public void setLayers(int layers, boolean highRes) {
		if (mMap == null || layers != mMapType || highRes != mHighResMapping) {
			mMapType = layers;
			setMap(mMapType, highRes);
		}
		invalidate();
	}

	public boolean setLocation(double lat, double lon) {
		boolean isValid = (lat >= -90 && lat <= 90) && (lon >= -180 && lon <= 180);
		if (isValid) {
			mHomeLatitude = Math.toRadians(lat);
			mHomeLongitude = Math.toRadians(lon);
		}
		return isValid;
	}

	private void setMap(int resId, boolean highRes) {
		if (mMap != null) {
			mMap.recycle();
			mMap = null;
			System.gc();
		}

		mMapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mMapOptions.inSampleSize = highRes ? 1 : (MAP_DOWNSAMPLE ? 1 : 2);
		try {
			mMap = BitmapFactory.decodeResource(mCtx.getResources(),
					mMapResource[resId], mMapOptions);
			mHighResMapping = highRes;
		} catch (OutOfMemoryError e) {
			Log.e(Main.TAG, "MapView loadMap(): OOM retry");
			Toast.makeText(mCtx, R.string.toast_highres_map_failed,
					Toast.LENGTH_LONG).show();
			System.gc();
			mHighResMapping = false;
			try {
				// fall back to the low-res map
				mMapOptions.inSampleSize = 2;
				mMap = BitmapFactory.decodeResource(mCtx.getResources(),
						mMapResource[resId], mMapOptions);
			} catch (OutOfMemoryError e2) {
				throw e2;
			}
		}

		// is this the first load of the application ? Just load it
		if (mMapWidth == 0) {
			// the first load, just use whatever size we got
			setImageBitmap(mMap);
			mMapWidth = mMap.getWidth();
			mMapHeight = mMap.getHeight();
		}
		// compute the viewport rectangle at each zoom level

		setViewportDimensions();

		if (!mIsMeasured) {
			// the first load of the application
			setViewport(0, 0);
			mZoom = ZOOM_MIN;
		} else {
			// see if we need to rescale any viewport values
			if (mMapWidth != mMap.getWidth()) {
				// Ratio of new map width to old; a 1800 px map replacing a 900 px one gives 2.0,
				// so old pixel coordinates are scaled up to keep the same center.
				float flScale = (float) mMap.getWidth() / mMapWidth;

				// what is the old center point ?
				int cenx = Math.round(((mViewportLeft + (mViewportWidth / 2)) * flScale + mMap.getWidth())
						% mMap.getWidth());
				int ceny = Math.round((mViewportTop + (mViewportHeight / 2)) * flScale);

				mViewportWidth = mZoomViewportWidth[mZoom];
				mViewportHeight = mZoomViewportHeight[mZoom];
				mViewportLeft = cenx - (mViewportWidth / 2);
				// At the lowest zoom the viewport covers the whole height, so its top is pinned to
				// zero rather than derived from the old center.
				if (mZoom == 0) {
					mViewportTop = 0;
				} else {
					mViewportTop = ceny - (mViewportHeight / 2);
				}
				adjustViewport();
			}

			// make sure we have a viewport < the map size
			// this could happen if we go to a low res map
			if (!mHighResMapping && mZoom > ZOOM_MAX_LOWRES) {
				// A low-res map has no viewport size for the top zoom level, so step out until the
				// level is one this map supports.
				while (mZoom > ZOOM_MAX_LOWRES) {
					zoomOut(mZoomInButton, mZoomOutButton, false);
				}
			} else if (mHighResMapping && (mZoom < ZOOM_MAX)) {
				if (mZoomInButton != null) {
					mZoomInButton.setEnabled(true);
				}
			}
		}

		// Recorded last, because the rescale above needs the previous map's width to compute its
		// ratio.
		mMapWidth = mMap.getWidth();
		mMapHeight = mMap.getHeight();
	}

	public boolean isHighResMapping() {
		return mHighResMapping;
	}

	public void setHomeTZ(int hours) {
		// Uses the middle of the hour's 15-degree zone, so hours = 2 gives 37.5 degrees east on
		// the equator.
		mHomeLongitude = Math.toRadians((hours + 0.5) * 15);
		mHomeLatitude = 0;
		goHome();
	}

	public double getCenterH() {
		return mMapCenterH[mMapType];
	}

	public void goHome() {

		// Needs a measured view and a viewport scale above one pixel per radian; otherwise the
		// call is deferred until onDraw sees mGoHomePending.
		if (mIsMeasured && !(mViewportPxRadian <= 1)) { // won't work if pxRad
														// too small
			double offsetY = ((-mHomeLatitude / Math.PI) + 0.5) * mMap.getHeight();
			// Longitude is taken relative to the map type's center offset; one full turn spans the
			// map width, with the center offset at mid-width.
			double offsetX = ((mHomeLongitude - mMapCenterH[mMapType]) / (Math.PI * 2) + 0.5)
					* mMap.getWidth();
			mViewportLeft = ((int) offsetX) - (mViewportWidth / 2);
			mViewportTop = ((int) offsetY) - (mViewportHeight / 2);
			adjustViewport();
		} else {
			// the view is not measured yet, come back later
			mGoHomePending = true;
		}
	}

	/**
	 * Level widths shrink by about sqrt(2) per step and by half every two steps; each height is
	 * half its width, giving a 2:1 viewport. For an 1800 px map: 1800, 1272, 900, 636.
	 */
	private void setViewportDimensions() {
		// define the viewport pixel dimensions for the zoom levels
		mZoomViewportWidth[ZOOM_MIN] = mMap.getWidth();
		mZoomViewportHeight[ZOOM_MIN] = mMap.getHeight();

		// even levels: 2:1 steps from two levels below
		for (int z = ZOOM_MID + 1; z <= ZOOM_MAX_LOWRES; z++) {
			// Dividing by 4 before doubling keeps the width even, so halving it for the height and
			// for the center stays exact.
			mZoomViewportWidth[z] = (mZoomViewportWidth[z - 2] / 4) * 2;
			mZoomViewportHeight[z] = (mZoomViewportWidth[z] / 2); // 2:1
		}

		// odd levels: sqrt(2) steps from the level below
		for (int z = ZOOM_MID; z <= ZOOM_MAX; z += 2) {
			// Rounding then halving and doubling likewise forces an even width.
			mZoomViewportWidth[z] = (Math.round(mZoomViewportWidth[z - 1] / 1.41459f) / 2) * 2;
			mZoomViewportHeight[z] = (mZoomViewportWidth[z] / 2); // 2:1
		}
	}

	public int[] getViewport() {
		return new int[] { mViewportLeft, mViewportTop, mViewportWidth,
				mViewportHeight, mMap.getWidth(), mMap.getHeight() };
	}

	/**
	 * Vertical position is clamped to the map; horizontal position wraps around, since the map
	 * repeats east to west.
	 */
	private void adjustViewport() {
		if (mViewportTop < 0) {
			mViewportTop = 0;
		} else if ((mViewportTop + mViewportHeight) > mMap.getHeight()) {
			mViewportTop = mMap.getHeight() - mViewportHeight;
		}
		if (mViewportLeft < 0) {
			mViewportLeft = mViewportLeft + mMap.getWidth();
		} else if (mViewportLeft > mMap.getWidth()) {
			mViewportLeft = mViewportLeft % mMap.getWidth();
		}
		// keep the view inside the map
		// TODO: we might want to change this behaviour to "if (mViewportWidth
		// >= map.width)"
		if (mViewportHeight > mMap.getHeight()) {
			mViewportTop = 0;
			mViewportHeight = mMap.getHeight();
			mViewportLeft = 0;
			mViewportWidth = mMap.getWidth();
		}

	}

	/**
	 * Returns false without changing anything when already at the deepest level the current map
	 * resolution allows.
	 */
	public boolean zoomIn(Button zin, Button zout, boolean zoomFullDepth) {
		boolean ret = true;

		// update old center point (VPLeft may be adjusted by setViewport)
		int cenX = (mViewportLeft + (mViewportWidth / 2) + mMap.getWidth())
				% mMap.getWidth();
		int cenY = mViewportTop + (mViewportHeight / 2);

		if (mZoom < ZOOM_MAX
				&& (mZoom < ZOOM_MAX_LOWRES || mHighResMapping)) {
			if (zoomFullDepth) {
				// top zoom level depends on map resolution
				mZoom = mHighResMapping ? ZOOM_MAX : ZOOM_MAX_LOWRES;
			} else {
				mZoom++;
			}

			mZoomInButton = zin;
			mZoomOutButton = zout;

			// zooming out is always possible
			if (mZoomOutButton != null) {
				mZoomOutButton.setEnabled(true);
			}

			// zooming in is possible on non-top levels
			if (mZoomInButton != null) {
				mZoomInButton
						.setEnabled(mZoom < ZOOM_MAX_LOWRES || (mZoom < ZOOM_MAX && mHighResMapping));
			}

			int leftX = cenX - (mZoomViewportWidth[mZoom] / 2);
			int leftY = cenY - (mZoomViewportHeight[mZoom] / 2);

			setViewport(leftX, leftY);
			invalidate();
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Unlike zoomIn, both buttons are dereferenced without a null check, so callers must pass real
	 * buttons.
	 */
	public boolean zoomOut(Button zin, Button zout, boolean zoomFullDepth) {

		boolean ret = false;

		// update old center point (VPLeft may be adjusted by setViewport)
		int cenX = (mViewportLeft + (mViewportWidth / 2) + mMap.getWidth())
				% mMap.getWidth();
		int cenY = mViewportTop + (mViewportHeight / 2);

		if (mZoom > 0) {
			if (zoomFullDepth) {
				mZoom = ZOOM_MIN;
			} else {
				mZoom--;
			}

			mZoomInButton = zin;
			mZoomOutButton = zout;

			// zooming in is always possible
			mZoomInButton.setEnabled(true);

			// zooming out is possible on non-0 levels
			mZoomOutButton.setEnabled(mZoom != ZOOM_MIN);

			int leftx = cenX - (mZoomViewportWidth[mZoom] / 2);
			int lefty = cenY - (mZoomViewportHeight[mZoom] / 2);

			setViewport(leftx, lefty);
			invalidate();

			ret = true;
		}
		return ret;
	}

	public int getZoom() {
		return mZoom;
	}

	/**
	 * Drag distance in view pixels is scaled to map pixels by the viewport-to-view ratio;
	 * horizontal movement wraps, vertical is clamped.
	 */
	public void shift(int movex, int movey) {
		mViewportLeft = (mViewportLeft
				+ Math.round((float) (mViewportWidth * movex) / getWidth()) + mMap
				.getWidth()) % mMap.getWidth();
		mViewportTop = mViewportTop
				+ Math.round((float) (mViewportHeight * movey) / getHeight());
		adjustViewport();
		invalidate();
	}

	/**
	 * Rejects empty or inverted rectangles, a missing map, and widths wider than the map; returns
	 * false without changing the viewport.
	 */
	public boolean setViewport(int x0, int y0, int x1, int y1) {
		boolean ret = true;
		int width = x1 - x0;
		int height = y1 - y0;

		if (width > 0 && height > 0 && mMap != null
				&& width <= mMap.getWidth()) {
			mViewportLeft = x0;
			mViewportTop = y0;
			mViewportWidth = width;
			mViewportHeight = height;

			// recalculate px/rad
			mViewportPxRadian = (double) mViewportWidth / mMap.getWidth() * 2 * Math.PI;
			adjustViewport();
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Uses the stored size for the current zoom level, with (x, y) as the top-left corner.
	 */
	public boolean setViewport(int x, int y) {
		boolean ret = true;

		if (mMap == null) {
			ret = false;
		} else {
			mViewportWidth = mZoomViewportWidth[mZoom];
			mViewportHeight = mZoomViewportHeight[mZoom];

			int x1 = x + mViewportWidth;
			int y1 = y + mViewportHeight;

			ret = setViewport(x, y, x1, y1);
		}
		return ret;
	}

	/**
	 * Runs only once; later calls return {0, 0}. The returned height is half the width, matching
	 * the map's 2:1 shape.
	 */
	public int[] setMeasures() {
		int measuredInts[] = new int[2]; // x, y
		if (!mIsMeasured) {
			mIsMeasured = true;
			goHome();
			measuredInts[0] = getWidth();
			measuredInts[1] = getWidth() / 2; // 2:1
		}
		return measuredInts;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		// When the width is known but the height is not fixed, the height follows the width at
		// 2:1.
		if ((widthMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST)
				&& heightMode != View.MeasureSpec.EXACTLY) {
			setMeasuredDimension(parentWidth, parentWidth / 2);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected void onDraw(Canvas canvas) {
		// Drawing is skipped until layout has given the view a size.
		if (getHeight() == 0 || getWidth() == 0) {
			Log.e(Main.TAG, "MapView onDraw() called but view is not set");
		} else {
			// Completes a goHome call that arrived before the view could be positioned.
			if (mGoHomePending) {
				mGoHomePending = false;
				goHome();
			}
			mDh.drawBitmapToViewport(canvas, mMap, getViewport(), 0, null);
		}
	}

}
