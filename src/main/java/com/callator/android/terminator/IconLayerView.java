package com.callator.android.terminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.GregorianCalendar;

/**
 * Overlay drawn on top of the map. It draws nothing until both setMapView() and setMeasures() have
 * been called.
 */
public class IconLayerView extends ImageView {
	/**
	 * This view is used as an overlay-layer in the MapView for handling the Sun, TropicOfCancer, TropicOfCapricorn and my own location.
	 */

	// Constants
	static final double HALF_PI = (Math.PI / 2.0);
	static final double TWO_PI = (2.0 * Math.PI);
	static final int PIXEL_NONE = 1;
	static final int PIXEL_MYLOCATION = 2;
	static final int PIXEL_SUN = 3;
	static final int TROPICS_COLOR = 0xFF888888;
	static float TOUCH_RATIO = 1.0f;
	//TROPICS_VERTICAL contains the vertical positions (as fraction of the map height)
	//of the polar circles, the tropics of cancer and capricorn and the equator
	static final double[] TROPICS_VERTICAL = { 0.13055555555555556, 0.36944444444444446, 0.5, 0.6305555555555555,
			0.8694444444444445 };
	// Default is show the Sun
	static final boolean SUN_DEFAULT = true;

	// Widget vars
	boolean mMyLocation;
	boolean mTropics;
	boolean mSun = SUN_DEFAULT;
	double mMyLatitude;
	double mMyLongitude;
	float mTime;
	int mLocationIconSize;
	int mSunIconSize;
	int[] mMyLocationCenter;
	int[] mSunCenter;
	MapView mMapView;
	double mHomeLatitude;
	double mHomeLongitude;
	Paint mTropicsPaint = new Paint();

	// Specials
	Context mCtx;
	Bitmap mMyLocationIcon;
	Bitmap mMyLocationBitmap;
	Bitmap mSunBitmap;
	Paint mAntiAliasPaint;
	int[] mViewport;
	boolean mIsMeasured = false;
	Astrometry mAstrometry;
	GregorianCalendar mDate;

	// Constructors
	public IconLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mCtx == null) {
			mCtx = context;
		}
	}

	public IconLayerView(Context context) {
		super(context);
		if (mCtx == null) {
			mCtx = context;
		}
	}

	public IconLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (mCtx == null) {
			mCtx = context;
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void setLayers(boolean sun, boolean tropics, boolean myLocation) {
		mSun = sun;
		mTropics = tropics;
		mMyLocation = myLocation;
		invalidate();
	}

	public void setDateAndTime(GregorianCalendar date, Astrometry astrometry,
			float time) {
		mDate = date;
		mAstrometry = astrometry;
		// Adding 24 before % keeps the result in [0,24) for inputs down to -24, because Java's %
		// keeps the sign of the dividend. For example, -3 becomes 21 and 25 becomes 1.
		mTime = (24.0f + time) % 24.0f;
		invalidate();
	}

	public void setTime(float time) {
		mTime = (24.0f + time) % 24.0f;
		invalidate();
	}

	public float getTime() {
		return mTime;
	}

	public void setDate(GregorianCalendar date, Astrometry astrometry) {
		mDate = date;
		mAstrometry = astrometry;
		invalidate();
	}

	private int timeToShiftPx(double time) {
		// The time is in hours. Adding 48 keeps the dividend positive down to -48, and
		// subtracting 12 centres the result in [-12,12). For example, 6 gives 54 % 24 = 6, minus
		// 12 is -6. With mViewport[4] = 2400, that is -600 px.
		double shift = (((48.0d + time) % 24.0d) - 12.0d);
		return Math.round((float) (shift * mViewport[4] / 24.0d));

	}

	public void shiftShadow(int px) {
		int[] vp = mMapView.getViewport();
		// px is converted to a fraction of the view width, then to hours. For example, with width
		// 1000 and scale 1, a 250 px drag adds 6 hours.
		float scale = (float)vp[4] / (float)vp[2];
		// The added 24 keeps the time non-negative for drags back of up to one day before the modulo.
		float time = mTime + 24.0f + (24.0f * px / scale) / getWidth();
		setTime(time % 24.0f);
	}

	public boolean setLocation(double latitude, double longitude) {
		boolean setOK = false;
		// Only in-range values are stored, converted to radians. Otherwise the previous home
		// location is kept and false is returned.
		if (latitude >= -90.0d && latitude <= 90.0d && longitude >= -180.d
				&& longitude <= 180.0d)
			setOK = true;
		if (setOK) {
			mHomeLatitude = Math.toRadians(latitude);
			mHomeLongitude = Math.toRadians(longitude);
		}
		return setOK;
	}

	public void setMapView(MapView mapView) {
		mMapView = mapView;
	}

	public void setMyLocation(double latitude, double longitude) {
		// Out-of-range values are clamped rather than rejected, and are kept in degrees, unlike
		// the home location.
		if (latitude < -90.0d)
			latitude = -90.0d;
		else if (latitude > 90.0d)
			latitude = 90.0d;
		mMyLatitude = latitude;

		if (longitude < -180.0d)
			longitude = -180.0d;
		else if (longitude > 180.0d)
			longitude = 180.0d;
		mMyLongitude = longitude;
	}

	public void setMeasures() {
		// Runs once only. Bitmaps and paints are allocated on the first call, and later calls do
		// nothing.
		if (!mIsMeasured) {
			mIsMeasured = true;
			initializeAllocations();
			invalidate();
		}
	}

	private void initializeAllocations() {
		mTropicsPaint = new Paint();
		mTropicsPaint.setColor(TROPICS_COLOR);
		mTropicsPaint.setStrokeWidth(1.0f);
		mTropicsPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// ARGB_8888 keeps the alpha channel of the icon bitmaps.
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mMyLocationBitmap = BitmapFactory.decodeResource(mCtx.getResources(),
				R.drawable.location_icon4b_64, opt);

		mSunBitmap = BitmapFactory.decodeResource(mCtx.getResources(),
				R.drawable.sunblur64, opt);
		mAntiAliasPaint = new Paint();
		mAntiAliasPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The viewport is re-read on every draw so the icons follow panning and zooming. Draw
		// order is location, then tropics, then sun, so the sun ends up on top.
		if (mMapView != null && mIsMeasured) {
			mViewport = mMapView.getViewport();
			if (mMyLocation)
				drawMyLocation(canvas);
			if(mTropics)
				drawTropics(canvas);
			if(mSun)
				drawSun(canvas);
		}
	}

	private void drawTropics(Canvas canvas) {
		for(int i=0; i<TROPICS_VERTICAL.length; i++){
			// The fraction is scaled to mViewport[5] and rounded with +0.5, then offset by
			// mViewport[1] and scaled to the view height. Lines falling outside the view are
			// skipped.
			float y = (float) (TROPICS_VERTICAL[i] * ((float)mViewport[5])+0.5);
			y = (y - mViewport[1]) * ((float)getHeight() / (float)mViewport[3]);
			if(y >= 0 && y <= getHeight()){
				canvas.drawLine(0.0f, y, getWidth(), y, mTropicsPaint);
			}
		}
	}

	/**
	 * @see #drawIcon(Canvas, Bitmap, int, int, int, Paint)
	 */
	private void drawMyLocation(Canvas canvas) {
		double centerX = mMapView.getCenterH();
		// mapX is the longitude offset from centre, plus pi, over 2pi, times mViewport[4]. mapY is
		// (pi/2 - latitude)/pi of mViewport[5], so latitude 0 lands at half height.
		int mapX = (int) Math
				.round((mHomeLongitude - centerX + Math.PI) / TWO_PI * (double) mViewport[4]);
		int mapY = (int) Math.round(((Math.PI - mHomeLatitude - HALF_PI) / Math.PI)
				* (double) mViewport[5]);
		// 2*(n/2) forces an even size so iconSize/2 centres exactly. The size is capped at the
		// bitmap width and at 1/24 of the view width.
		mLocationIconSize = 2 * (Math.min(mMyLocationBitmap.getWidth(),
				Math.round(getWidth() / (24f))) / 2);
		mMyLocationCenter = drawIcon(canvas, mMyLocationBitmap,
				mLocationIconSize, mapX, mapY, mAntiAliasPaint);
	}

	/**
	 * @see #drawIcon(Canvas, Bitmap, int, int, int, Paint)
	 */
	private void drawSun(Canvas canvas) {
		// Even size, capped at the bitmap width and at 1/36 of the view width.
		mSunIconSize = 2 * (Math.min(mSunBitmap.getWidth(), Math
				.round(getWidth() / (36f))) / 2);

		// Set East-West position
		double centerX = mMapView.getCenterH();
		double sunEW = ((centerX / 360d) * mViewport[4]);

		// Set North-South position from the Sun's declination
		double sunDeclination = mAstrometry.getSunDeclination();
		// Declination +90 maps to the top, 0 to mid-height and -90 to the bottom of mViewport[5].
		double sunNS = ((-1 * sunDeclination + 90d) / 180d) * mViewport[5];

		// The equation of time in minutes, over 1440 minutes per day, gives a fraction of the full
		// map width. A sun ahead of the clock has already passed noon further west, as the shadow
		// draws it.
		int mapX = (int) Math.round(mViewport[4] / 2.0d + sunEW
				- (mAstrometry.getEotMinutes() / 1440.0d) * mViewport[4]);
		int mapY = (int) Math.round(sunNS);
		double shift = mTime + 24d * mMapView.getCenterH() / TWO_PI;
		// Adding mViewport[4] before % keeps the result non-negative for shifts of up to one map
		// width.
		mapX = (mViewport[4] + mapX - timeToShiftPx(shift))
				% mViewport[4];
		mSunCenter = drawIcon(canvas, mSunBitmap, mSunIconSize, mapX,
				mapY, mAntiAliasPaint);
	}

	/**
	 * Converts map pixels to view pixels and draws the icon. It returns the {x, y} centre, which
	 * getPixel() uses for hit testing.
	 */
	private int[] drawIcon(Canvas canvas, Bitmap icon, int iconSize,
			int centerX, int centerY, Paint paint) {
		// Set Scale
		float scale = (float)mViewport[4] / (float)mViewport[2];
		float scaleH = ((float) getWidth()) / (float) mViewport[2] * scale;
		
		// Move position to fit on canvas/viewport
		int x = Math.round((centerX - mViewport[0]) / scale);
		// map boundary / wrap-around
		if(x < -(iconSize/2)) x += mViewport[2];
		x = Math.round(x * scaleH);
		int y = Math.round(Math.round((centerY - mViewport[1]) / scale) * scaleH);
		int left = x - iconSize / 2;
		// When the whole map width is shown, an icon that would overflow the right edge is moved
		// to the left side instead.
		if (mViewport[2] == mViewport[4] && left > getWidth() - iconSize) {
			left -= getWidth();
			x -= getWidth();
		}
		int top = y - iconSize / 2;

		Rect iconSrc = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect iconDst = new Rect(left, top, left + iconSize, top + iconSize);

		canvas.drawBitmap(icon, iconSrc, iconDst, paint);
		// An icon straddling the left edge is drawn a second time at the right edge, cropping the
		// source in proportion to the visible part.
		if (mViewport[4] == mViewport[2] && left < 0) {
			iconDst.left = iconDst.left + getWidth();
			iconDst.right = getWidth();
			iconSrc.right = iconSrc.width()
					* (iconDst.right - iconDst.left) / iconSize;
			canvas.drawBitmap(icon, iconSrc, iconDst, paint);
		}

		return new int[] { x, y };
	}

	/**
	 * Returns -1 when there is no map, otherwise PIXEL_MYLOCATION, PIXEL_SUN or PIXEL_NONE.
	 * Location wins when both overlap. A copy shifted by one map width is also tested, and the hit
	 * box is iconSize*TOUCH_RATIO on each side.
	 */
	public int getPixel(int[] xy) {
		int result = PIXEL_NONE;
		if (mMapView == null) {
			result = -1;
		} else if (mMyLocation && mMyLocationCenter != null
				&& (Math.abs(xy[0] - mMyLocationCenter[0]) < mLocationIconSize
						* TOUCH_RATIO || Math.abs(xy[0]
						- (mMyLocationCenter[0] + (getWidth() * mViewport[4] / mViewport[2]))) < mLocationIconSize
						* TOUCH_RATIO)
				&& Math.abs(xy[1] - mMyLocationCenter[1]) < mLocationIconSize
						* TOUCH_RATIO) {
			result = PIXEL_MYLOCATION;
		} else if (mSun
				&& mSunCenter != null
				&& (Math.abs(xy[0] - mSunCenter[0]) < mSunIconSize
						* TOUCH_RATIO || Math.abs(xy[0]
						- (mSunCenter[0] + (getWidth() * mViewport[4] / mViewport[2]))) < mSunIconSize
						* TOUCH_RATIO)
				&& Math.abs(xy[1] - mSunCenter[1]) < mSunIconSize * TOUCH_RATIO) {
			result = PIXEL_SUN;
		}

		return result;
	}
}
