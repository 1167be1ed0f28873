package com.callator.android.terminator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.callator.android.terminator.drawshadow.ScriptC_drawshadow;
import com.callator.android.terminator.nightshader.ScriptC_nightshader;

import java.util.GregorianCalendar;

/****************************************************************************
 **
 ** Renders the shadow of Earth over a map.
 **
 ****************************************************************************/
public class ShadowView extends ImageView {

    static final float[] NIGHT_ELEVATIONS = { 0f,
                                             -0.83f,
                                             -5f,
                                             -15f,
                                             -18f };

    /**
     * Unused in this file.
     */
    static final boolean NIGHT_MAP_DOWNSAMPLE = true;

    static final int SHADOW_MAP_NONE        = 1;
    static final int SHADOW_MAP_LIGHT       = 2;
    static final int SHADOW_MAP_DARK        = 3;
    static final int SHADOW_MAP_CITY_LIGHTS = 4;

    static final int SHADOW_MAP_DEFAULT     = 2;

    static final int TWILIGHT_STANDARD = 1;
    static final int TWILIGHT_CIVIL = 2;
    static final int TWILIGHT_NAUTICAL = 3;
    static final int TWILIGHT_ASTRONOMICAL = 4;

    static final int TWILIGHT_DEFAULT = 2;

    static final int SHADOW_TIME_LOCAL_12 = 1;
    static final int SHADOW_TIME_LOCAL_24 = 2;
    static final int SHADOW_TIME_UTC = 3;

    static final int SHADOW_TIME_DEFAULT = 2;

    static final int TROPICS_COLOR = 0xffffffff;

    static final int NIGHT_COLOR = 0x000f1f52;

    static final double TWO_PI = 2*Math.PI;

    static final double HALF_PI = Math.PI / 2;

    /*
     * Pixel types returned by getPixel()
     */

    static final int PIXEL_SUN      = 1;
    static final int PIXEL_DAY      = 2;
    static final int PIXEL_TWILIGHT = 3;
    static final int PIXEL_NIGHT    = 4;

    static final int MAX_SHADOW_WIDTH = 800;

    Context      mCtx;

    double       mTime; //  Decimal hours, 0-24
    double       mLongitude;
    double       []mCos;
    GregorianCalendar mDate, //  Date for which the shadow is to be drawn
                 mDrawnDate;
    DrawHelper   mDh;
    double       []mLatSin,
                 mLatCos;
    MapView      mMapView;
    Astrometry   mAstrometry;

    /*
     * The layers to render, supplied externally
     */

    int          mLayerShadowMap = SHADOW_MAP_DEFAULT,
                 mLayerShadowTwilight = TWILIGHT_DEFAULT;
    float        mNightElevation; // Elevation at which it is getting dark

    boolean      mIsMeasured = false;
    int          mShiftPx = 0;

    /*
     * Shadow layer rendering
     */

    Rect         mSrcRect = new Rect();
    RectF        mDestRectF = new RectF(),
                 mDestRectFall = new RectF();
    Bitmap       mShadowBitmap,   //  The shadow, just shadow
                 mNightBitmap,    //  Untouched night map for SHADOW_MAP_CITY_LIGHTS shadow map
                 mScreenBitmap,   //  Map pixels for the current screen for SHADOW_MAP_CITY_LIGHTS
                 mXformShadowBitmap;      //  mShadowBitmap drawn into the current viewport
    Canvas       mScreenCanvas,
                 mXformShadowCanvas;
    int          []mShadowPixels,        //  The latter two here are for shadow map SHADOW_MAP_CITY_LIGHTS
                 mScreenPixels,
                 mXformShadowPixels;

    int          mDrawnTwilight = 0;
    boolean      isPrecalcDone = false;
    Paint        mSunPaint,
                 mShadowXfer = new Paint();
    private RenderScript mRSdrawshadow = null, mRSnightshader = null;
    private ScriptC_drawshadow mScriptDrawShadow;
    private ScriptC_nightshader mScriptNightShader;
    boolean      mDrawingDeferred = false;

    public ShadowView(Context context) {
        super(context);
        // mCtx is always null at construction, so the context and the helper are always set here.
        if (mCtx == null) {
            mCtx = context;
            mDh = new DrawHelper(mCtx, 1000);
        }
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (mCtx == null) {
            mCtx = context;
            mDh = new DrawHelper(mCtx, 1000);
        }
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mCtx == null) {
            mCtx = context;
            mDh = new DrawHelper(mCtx, 1000);
        }
    }

    public void pause() {
        if (mShadowBitmap != null) {
            // Recycling frees the native bitmap memory. References are nulled so drawShadow
            // recreates the buffers on the next draw.
            mShadowBitmap.recycle();
            mShadowBitmap = null;
            mShadowPixels = null;
            // Nothing is drawn any more, so the next drawShadow fills a new bitmap for any date.
            mDrawnDate = null;
        }
        if (mNightBitmap != null) {
            mNightBitmap.recycle();
            mNightBitmap = null;
        }
        if (mScreenBitmap != null) {
            mScreenBitmap.recycle();
            mScreenBitmap = null;
            mScreenCanvas = null;
            mScreenPixels = null;
        }
        if (mXformShadowBitmap != null) {
            mXformShadowBitmap.recycle();
            mXformShadowBitmap = null;
            mXformShadowCanvas = null;
            mXformShadowPixels = null;
        }
    }

    public void resume() {
        mShadowXfer.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Supply a reference to the MapView which we need for the viewport dimensions
     */

    public void setMapView(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Set which shadow map layer to draw, and the twilight depth
     * (an index into NIGHT_ELEVATIONS).
     *
     * @param shadowMap
     * @param twilight
     */

    @SuppressLint("NewApi")
    public void setLayers(int shadowMap, int twilight) {
        if (shadowMap == SHADOW_MAP_CITY_LIGHTS) {
            if (mNightBitmap == null) {
                loadNightBitmap();
            }
        } else {
            // Leaving city lights mode frees the night and screen buffers, which are only needed
            // for that mode.
            if (mLayerShadowMap == SHADOW_MAP_CITY_LIGHTS) {
                if (mNightBitmap != null) {
                    mNightBitmap.recycle();
                    mNightBitmap = null;
                }
                mScreenCanvas = null;
                if (mScreenBitmap != null) {
                    mScreenBitmap.recycle();
                    mScreenBitmap = null;
                }
                if (mXformShadowBitmap != null) {
                    mXformShadowBitmap.recycle();
                    mXformShadowBitmap = null;
                }
                mXformShadowCanvas = null;
                mXformShadowPixels = null;
            }
        }
        mLayerShadowMap = shadowMap;
        mLayerShadowTwilight = twilight;
        // twilight indexes NIGHT_ELEVATIONS directly, so it must be 0..4. The TWILIGHT_* constants
        // 1..4 select -0.83 to -18 degrees.
        mNightElevation = NIGHT_ELEVATIONS[mLayerShadowTwilight];
        drawShadow(true);
        invalidate();
    }

    private void loadNightBitmap() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // The night map is decoded at half resolution, and RGB_565 uses 2 bytes per pixel, to
        // limit memory use.
        opt.inSampleSize = 2;
        try {
            mNightBitmap = BitmapFactory.decodeResource(mCtx.getResources(),
                                                        R.drawable.map_night_1800,
                                                        opt);
        } catch (OutOfMemoryError e) {
            Log.e(Main.TAG, "ShadowView loadNightBitmap(): OOM retry");
            System.gc();
            try {
                mNightBitmap = BitmapFactory.decodeResource(mCtx.getResources(),
                                                            R.drawable.map_night_1800,
                                                            opt);
            } catch (OutOfMemoryError e2) {
                System.gc();
                // On the second OutOfMemoryError the sample size is doubled to a quarter
                // resolution. A third failure propagates.
                opt.inSampleSize *= 2;
                mNightBitmap = BitmapFactory.decodeResource(mCtx.getResources(),
                                                            R.drawable.map_night_1800,
                                                            opt);
                Log.w(Main.TAG, "ShadowView loadNightBitmap(): succeeded after a downsampling");
            }
        }
    }

    /**
     * Supply the date for which we want to render the shadow, the Astrometry instance
     * providing the sun declination and equation of time, and the decimal time in UTC (0-24).
     *
     * @param date
     * @param astrometry
     * @param time
     */

    public void setDateAndTime(GregorianCalendar date, Astrometry astrometry, float time) {
        mDate = date;
        mAstrometry = astrometry;
        // Adding 24 before the modulo maps times from -24 up to 0 into 0..24. Values below -24
        // stay negative.
        mTime = (24f + time) % 24f;
        drawShadow(false);
        invalidate();
    }

    /**
     * Set decimal hours (UTC) for drawing the shadow on the map
     *
     * @param time
     */

    public void setTime(float time) {
        mTime = (24f + time) % 24;
        invalidate();
    }

    /**
     * Get the current shadow time as decimal hours UTC (0-24)
     *
     * @return
     */
    public float getTime() {
        return (float)mTime;
    }

    /**
     * Supply date to the shadow map for correct positioning of the sun
     *
     * @param date
     * @param astrometry
     */
    public void setDate(GregorianCalendar date, Astrometry astrometry) {
        mDate = date;
        mAstrometry = astrometry;
        drawShadow(false);
        invalidate();
    }

    /**
     * Get the actual shadow width, if ever needed
     *
     * @return
     */

    public int getShadowWidth() {
        return mShadowBitmap == null ? 0 : mShadowBitmap.getWidth();
    }

    /**
     *  Get the actual shadow height, if ever needed
     *
     * @return
     */

    public int getShadowHeight() {
        return mShadowBitmap == null ? 0 : mShadowBitmap.getHeight();
    }

    /**
     * Shift the shadow horizontally, changing the time accordingly.
     *
     * @param deltaX Horizontal shift in view pixels
     */

    public void shift(int deltaX) {
        int []vp = mMapView.getViewport();
        // vp[4] is the full map width and vp[2] the visible width, so this converts view pixels to
        // a fraction of a full revolution.
        float mapToShadow = (float)vp[4]/(float)vp[2];
        // A full-width drag across the view moves the time by 24/mapToShadow hours. Adding 24
        // keeps the modulo positive for left drags of less than a day.
        float time = (float)((mTime + 24d + (24f*deltaX/mapToShadow/getWidth())) % 24);
        setTime(time);
    }

    /**
     * Map time (decimal hours) into horizontal shadow pixel position
     *
     * @param time
     * @return pixels offset
     */

    private int timeToShiftPx(double time) {
        int shiftPx = -1;

        if (time < - 48 || mShadowBitmap == null) {
            shiftPx = -1;
        } else { // offset by 12 hours so that noon maps to zero shift
            // Shifts time into 0..24 then subtracts 12, so noon gives 0 and midnight gives -12
            // hours. Example: width 800, time 18 gives (66 % 24 - 12) * 800 / 24 = 200 px. The +48
            // keeps the modulo non-negative for times down to -48, and the guard above returns -1
            // below that.
            double px = ((48 + time) % 24 - 12) * mShadowBitmap.getWidth() / 24;
            shiftPx = (int)Math.round((float)px);
        }

        return shiftPx;
    }

    /**
     * Tell the ShadowView we are measured by the activity. getWidth/Height works here,
     * so that's the place we first create all the allocations we need.
     */

    public void setMeasures() {
        if (!mIsMeasured) {
            mIsMeasured = true;
            drawShadow(true);
            invalidate();
        }
    }

    /**
     * Draw the shadow (and, for SHADOW_MAP_CITY_LIGHTS, the night map blended with it)
     * for the current map viewport.
     *
     * @param canvas
     */

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onDraw(Canvas canvas) {
        if (mMapView == null) {
            return;
        }

        // Completes a drawShadow call that was deferred because the map had no size yet. It may
        // be the one that creates the shadow bitmap.
        if (mDrawingDeferred) {
            mDrawingDeferred = false;
            drawShadow(false);
        }
        if (mShadowBitmap == null) {
            return;
        }

        int []vp = mMapView.getViewport();
        int []vpResampled = new int[6];

        if (mLayerShadowMap == SHADOW_MAP_CITY_LIGHTS) {
            // Ratio of map width to night bitmap width, used to convert viewport coordinates into
            // night bitmap pixels.
            float mapToNight = (float)vp[4] / (float)mNightBitmap.getWidth();
            for (int i = 1; i < vpResampled.length; i ++) {
                vpResampled[i] = Math.round((float)vp[i]/mapToNight);
            }
            // Horizontal origin in night bitmap pixels, including the map's rotation from
            // getCenterH (radians, where 2PI is one full map width). Adding the width before the
            // modulo keeps the result non-negative for small negative offsets.
            vpResampled[0] = (
                      (int)Math.round((vp[0] + vp[4]*mMapView.getCenterH()/TWO_PI)/mapToNight)
                      +
                      mNightBitmap.getWidth()
                    ) % mNightBitmap.getWidth();
            mDh.drawBitmapToViewport(mScreenCanvas,
                                     mNightBitmap,
                                     vp,
                                     (int)Math.round(mMapView.getCenterH() / TWO_PI * vp[4] / mapToNight),
                                     null);
            mScreenBitmap.getPixels(mScreenPixels, 0, mScreenBitmap.getWidth(), 0, 0, mScreenBitmap.getWidth(), mScreenBitmap.getHeight());

            mXformShadowBitmap.eraseColor(0);
            // The shadow is shifted by the time plus the map's centre rotation, converted to hours
            // (2PI is 24 h), so that it stays in step with the panned map.
            mDh.drawBitmapToViewport(mXformShadowCanvas, mShadowBitmap, vp, timeToShiftPx(mTime + 24 * mMapView.getCenterH() / TWO_PI), mShadowXfer);
            mXformShadowBitmap.getPixels(mXformShadowPixels, 0, mXformShadowBitmap.getWidth(), 0, 0, mXformShadowBitmap.getWidth(), mXformShadowBitmap.getHeight());

            if (Main.sRenderscript && mRSnightshader != null) {
                Allocation pixelsIn = Allocation.createSized(mRSnightshader, Element.I32(mRSnightshader), mScreenPixels.length);
                pixelsIn.copyFrom(mScreenPixels);
                mScriptNightShader.bind_screenPixels(pixelsIn);
                Allocation shadowPixels = Allocation.createSized(mRSnightshader, Element.I32(mRSnightshader), mShadowPixels.length);
                mScriptNightShader.bind_shadowPixels(shadowPixels);
                shadowPixels.copyFrom(mXformShadowPixels);
                mScriptNightShader.set_width(mShadowBitmap.getWidth());
                mScriptNightShader.set_height(mShadowBitmap.getHeight());
                mScriptNightShader.invoke_filter();

                pixelsIn.copyTo(mScreenPixels);

                mXformShadowBitmap.setPixels(mScreenPixels, 0, mScreenBitmap.getWidth(), 0, 0, mXformShadowBitmap.getWidth(), mXformShadowBitmap.getHeight());

                // The output rectangle is width by width/2, keeping the 2:1 map aspect.
                mDestRectF.set(0f, 0f, canvas.getWidth(), canvas.getWidth()/2);
                canvas.drawBitmap(mXformShadowBitmap, null, mDestRectF, null);
                pixelsIn.destroy();
                shadowPixels.destroy();
            } else {
                mXformShadowBitmap.getPixels(mXformShadowPixels, 0, mShadowBitmap.getWidth(), 0, 0, mShadowBitmap.getWidth(), mShadowBitmap.getHeight());

                for (int x = 0; x < mScreenBitmap.getWidth(); x ++) {
                    for (int y = 0; y < mScreenBitmap.getHeight(); y ++) {
                        int index = x + mScreenBitmap.getWidth() * y;
                        int shadowPixel = mXformShadowPixels[index];
                        int shadowPixelNoAlpha = shadowPixel & 0x00ffffff;
                        // Night-coloured or fully transparent shadow pixels keep the map's RGB and
                        // take the shadow's alpha. Any other colour replaces the map pixel.
                        if (shadowPixelNoAlpha == NIGHT_COLOR || shadowPixelNoAlpha == 0x00000000) {
                            mScreenPixels[index] = mScreenPixels[index] & 0x00ffffff | mXformShadowPixels[index];
                        } else {
                            mScreenPixels[index] = mXformShadowPixels[index];
                        }
                    }
                }

                mXformShadowBitmap.setPixels(mScreenPixels, 0, mScreenBitmap.getWidth(), 0, 0, mXformShadowBitmap.getWidth(), mXformShadowBitmap.getHeight());

                mDestRectF.set(0f, 0f, canvas.getWidth(), canvas.getWidth()/2);
                canvas.drawBitmap(mXformShadowBitmap, null, mDestRectF, null);
            }
        } else {
            mDh.drawBitmapToViewport(
                    canvas, mShadowBitmap, vp, timeToShiftPx(mTime + 24 * mMapView.getCenterH()/TWO_PI), null);
        }
    }

    /*
     * Create a Bitmap object and fill it pixel by pixel according to the equations
     * supplied by Astrometry().
     */
    @SuppressLint("NewApi")
    private void drawShadow(boolean force) {
        // With no map size yet the draw is postponed, and onDraw retries once mDrawingDeferred is
        // set.
        if (mMapView == null || mMapView.getWidth() <= 0) {
            mDrawingDeferred = true;
            return;
        }

        /*
         * Create the buffers needed for the city lights map
         */
        if (mLayerShadowMap == SHADOW_MAP_CITY_LIGHTS && getWidth() > 0) {
            // This is recreated on every call without recycling the previous bitmap, while
            // mScreenPixels keeps the size of the first allocation.
            mScreenBitmap = mDh.createBitmapWithOomCheck(shadowWidth(), shadowHeight(), Bitmap.Config.ARGB_8888);
            mScreenCanvas = new Canvas(mScreenBitmap);
            if (mScreenPixels == null) {
                mScreenPixels = new int[mScreenBitmap.getWidth() * mScreenBitmap.getHeight()];
            }
            if (mXformShadowBitmap == null) {
                mXformShadowBitmap = mDh.createBitmapWithOomCheck(shadowWidth(), shadowHeight(), Bitmap.Config.ARGB_8888);
                mXformShadowCanvas = new Canvas(mXformShadowBitmap);
                mXformShadowPixels = new int[mXformShadowBitmap.getWidth() * mXformShadowBitmap.getHeight()];
            }
            if (Main.sRenderscript && mRSnightshader == null) {
                try {
                    mRSnightshader = RenderScript.create(mCtx);
                    mScriptNightShader = new ScriptC_nightshader(mRSnightshader, getResources(), R.raw.nightshader);
                } catch (RuntimeException e) {
                    // No script: the blend in onDraw runs in Java.
                    mRSnightshader = null;
                    Main.sRenderscript = false;
                }
            }
        }

        /*
         * Create the bitmap if it doesn't exist. We need the view size in place to know the screen resolution
         * before we can do that.
         */
        if (mShadowBitmap == null && getWidth() > 0) {
            // Width is capped at MAX_SHADOW_WIDTH with a 2:1 aspect ratio, matching an
            // equirectangular world map.
            mShadowBitmap = mDh.createBitmapWithOomCheck(shadowWidth(), shadowHeight(), Bitmap.Config.ARGB_8888);
            setImageBitmap(mShadowBitmap);
            mDestRectFall.set(0f, 0f, mShadowBitmap.getWidth(), mShadowBitmap.getHeight());
        }

        // Fill the bitmap with our internal arrays as appropriate for the selected view

        if (mDate != null && (!datesEqual(mDate,mDrawnDate) || mLayerShadowTwilight != mDrawnTwilight || force)) {
            // Keeps only year, month and day, so later changes to the caller's calendar object do
            // not affect the comparison.
            mDrawnDate = new GregorianCalendar(mDate.get(GregorianCalendar.YEAR),
                                               mDate.get(GregorianCalendar.MONTH),
                                               mDate.get(GregorianCalendar.DAY_OF_MONTH));
            mDrawnTwilight = mLayerShadowTwilight;
            double decl = Math.toRadians(mAstrometry.getSunDeclination());
            // Minutes of time are converted to degrees by dividing by 4, since the Earth turns 1
            // degree every 4 minutes.
            double eot = Math.toRadians(mAstrometry.getEotMinutes()/4.0);
            double declCos = Math.cos(decl);
            double declSin = Math.sin(decl);

            mShadowBitmap.eraseColor(0x00000000);
            // Reallocated on every redraw. The Java path only writes night and twilight pixels, so
            // the fresh zeroed array supplies the transparent day area.
            mShadowPixels = new int[mShadowBitmap.getWidth()*mShadowBitmap.getHeight()];

            int shadowColor = 0;
            int alpha = 0;
            if (mLayerShadowMap == SHADOW_MAP_LIGHT) {
                shadowColor = NIGHT_COLOR;
                alpha = 64;
            } else if (mLayerShadowMap == SHADOW_MAP_DARK) {
                shadowColor = NIGHT_COLOR;
                alpha = 208;
            } else if (mLayerShadowMap == SHADOW_MAP_CITY_LIGHTS) {
                alpha = 255;
                shadowColor = 0;
            }

            if (!Main.sRenderscript) {
                /*
                 * By Java
                 */

                drawShadowPixelsJava(declSin, declCos, eot, shadowColor, alpha);
            } else {
                /*
                 * By RenderScript
                 */

                drawShadowPixelsRenderscript(declSin, declCos, eot, shadowColor, alpha);
            }
            mShadowBitmap.setPixels(mShadowPixels, 0, mShadowBitmap.getWidth(), 0, 0, mShadowBitmap.getWidth(), mShadowBitmap.getHeight());


            invalidate();
        }
    }

    private void drawShadowPixelsJava(double declSin, double declCos, double eot, int shadowColor, int alpha) {
        int color;
        double hourAngleCos, latitude, latitudeCos, ha, elev;

        // Alpha goes into the top byte and shadowColor must leave that byte clear.
        color = shadowColor | alpha << 24;

        float elev1 = mNightElevation * 0.25f,
        elev2 = mNightElevation * 1.25f;
        for (int x = 0; x < mShadowBitmap.getWidth(); x ++) {
          // Hour angle for column x: 0 at the left edge maps to -PI, shifted by the equation of
          // time, so the middle column is local solar noon at longitude zero.
          ha = TWO_PI * x / (float)mShadowBitmap.getWidth() + eot - Math.PI;
          if (ha < 0) {
            // Negative angles are wrapped into 0..2PI before the table lookup.
            hourAngleCos = mDh.getCos((ha + TWO_PI) % TWO_PI);
        } else {
            hourAngleCos = mDh.getCos(ha % TWO_PI);
        }
        for (int y = 0; y < mShadowBitmap.getHeight(); y ++) {
            // Scale from pixels on the bitmap to latitude in radians
            latitude = (Math.PI/2d) - ((double)y/mShadowBitmap.getHeight() * Math.PI);
            latitudeCos = mDh.getCos(latitude);
            // Solar elevation from sin(elev) = cos(ha)cos(decl)cos(lat) + sin(lat)sin(decl).
            elev = Math.toDegrees(
                    mDh.getAsin(
                            hourAngleCos * declCos * latitudeCos
                            + mDh.getSin(latitude) * declSin));

            // Below the chosen twilight elevation the pixel gets the full night colour. Pixels
            // above the horizon keep 0 from the new array, which means fully transparent.
            if (elev < mNightElevation) {
                mShadowPixels[x + y*mShadowBitmap.getWidth()] = color;
            } else {
                if (elev <= 0) {
                    // Twilight fade. Alpha ramps from the full value at mNightElevation to zero at
                    // elev = -elev1 (a positive elevation for the negative table entries), scaled
                    // by 1.25 * mNightElevation. With a 0 elevation elev2 is 0 and the division is
                    // by zero.
                    mShadowPixels[x + y*mShadowBitmap.getWidth()] = (int)Math.round((elev1 + elev)/elev2 * (float)alpha) << 24 | shadowColor;
                }
            }
          }
        }

    }

    @SuppressLint("NewApi")
    private void drawShadowPixelsRenderscript(double declSin, double declCos, double eot, int shadowColor, int alpha) {
        if (mRSdrawshadow == null) {
            try {
                mRSdrawshadow = RenderScript.create(mCtx);
                mScriptDrawShadow = new ScriptC_drawshadow(mRSdrawshadow, getResources(), R.raw.drawshadow);
            } catch (RuntimeException e) {
                // No script: this and later shadows are drawn in Java.
                mRSdrawshadow = null;
                Main.sRenderscript = false;
                drawShadowPixelsJava(declSin, declCos, eot, shadowColor, alpha);
                return;
            }
        }
        Allocation shadowOut = Allocation.createSized(mRSdrawshadow, Element.I32(mRSdrawshadow), mShadowPixels.length);
        mScriptDrawShadow.bind_shadowPixels(shadowOut);
        mScriptDrawShadow.set_width(mShadowBitmap.getWidth());
        mScriptDrawShadow.set_height(mShadowBitmap.getHeight());
        mScriptDrawShadow.set_declCos((float)declCos);
        mScriptDrawShadow.set_declSin((float)declSin);
        mScriptDrawShadow.set_eot((float)eot);
        mScriptDrawShadow.set_nightColor(shadowColor);
        mScriptDrawShadow.set_nightAlpha(alpha);
        mScriptDrawShadow.set_nightElevation(mNightElevation);
        mScriptDrawShadow.invoke_draw();
        shadowOut.copyTo(mShadowPixels);
        shadowOut.destroy();
    }

    public int getPixel(int x, int y) {
        return getPixel(new int[] {x, y});
    }

    /**
     * Get the pixel type by its x/y on the screen
     *
     * @param xy
     *
     * @return PIXEL_DAY or PIXEL_NIGHT, or -1 if the shadow is not available
     */

    public int getPixel(int []xy) {
        int pixelType;
        if (mShadowBitmap == null || mMapView == null) {
            return -1;
        }
        int []vp = mMapView.getViewport();

        // Map current view on the shadow map
        float mapToShadowPositionScale = (float)vp[2] / (float)mMapView.getWidth();
        // View coordinates are converted to map coordinates and wrapped by the full map width and
        // height.
        float mapX = (float)(xy[0]*mapToShadowPositionScale + vp[0]) % vp[4],
               mapY = (float)(xy[1]*mapToShadowPositionScale + vp[1]) % vp[5];

        // Re-scale to the shadow map coords
        float mapToShadowScale = (float)mShadowBitmap.getWidth() / (float)vp[4];
        // Applies the same time shift that onDraw uses, so the tested pixel matches what is on
        // screen. Adding the width keeps the modulo result non-negative.
        int shadowX = (Math.round(mapX*mapToShadowScale)
                + timeToShiftPx(mTime + 24*mMapView.getCenterH()/TWO_PI)
                + mShadowBitmap.getWidth()) % mShadowBitmap.getWidth(),
               // The last map row can round to the shadow's height, one row past its end.
               shadowY = Math.min(Math.round(mapY*mapToShadowScale), mShadowBitmap.getHeight() - 1);

        int pixel = mShadowBitmap.getPixel(shadowX, shadowY);
        int a = (pixel>>24) & 0x000000ff;
        // Any non-zero alpha, including faint twilight, counts as night, so PIXEL_SUN and
        // PIXEL_TWILIGHT are never returned.
        if (a == 0) {
            pixelType = PIXEL_DAY;
        } else {
            pixelType = PIXEL_NIGHT;
        }

        return pixelType;
    }

    private int shadowWidth() {
        return getWidth() > 0 ? Math.min(getWidth(), MAX_SHADOW_WIDTH) : 0;
    }
    private int shadowHeight() {
        return getWidth() > 0 ? Math.min(getWidth(), MAX_SHADOW_WIDTH)/2 : 0;
    }

    // True if both dates fall on the same day of the same year
    private boolean datesEqual(GregorianCalendar date1, GregorianCalendar date2) {
        boolean result = false;
        if (date1 != null && date2 != null) {
            boolean yearsEq = date1.get(GregorianCalendar.YEAR) == date2.get(GregorianCalendar.YEAR);
            boolean daysEq = date1.get(GregorianCalendar.DAY_OF_YEAR) == date2.get(GregorianCalendar.DAY_OF_YEAR);
            result = yearsEq && daysEq;
        }
        return result;
    }
}
