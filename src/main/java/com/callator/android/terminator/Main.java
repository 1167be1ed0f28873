/*
 * Runs the interactive day and night map screen. It reads preferences into fields, stacks a map
 * view, a shadow view and an icon layer view, and keeps all three fed with one shared location,
 * date and UTC hour. While the clock is unlocked, a 2-second background timer posts ticks to the
 * UI thread; these refresh the clock text and, about once a minute, the shadow and icons. Touches
 * on any layer go to one handler. It pans the map, drags the shadow to scrub the time (which locks
 * the clock), or turns presses on the sun or own-location icon into dialogs. Location comes either
 * from manual settings or from passive fixes, which are persisted and applied only when their grid
 * cell changes.
 */
package com.callator.android.terminator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main map activity.
 * 
 * Framework and boilerplate stuff (preference management, settings detail dialogs,
 * help dialog, etc.) is stored in this class. Drawing is done by MapView,
 * ShadowView, and IconLayerView.
 * 
 */

public class Main extends FragmentActivity implements View.OnTouchListener {
	/**
	 * With DEBUG off, FLURRY is on, so the analytics calls below run in this build.
	 */
	static final boolean DEBUG = false;
	static final String TAG = "Terminator";
	static final boolean FLURRY = !DEBUG;
	
	/**
	 * A press held longer than LONG_PRESS_TIME fires from ACTION_MOVE without waiting for release.
	 * SHORT_PRESS_TIME splits short from long actions and also sets the minimum gap between two
	 * dispatches.
	 */
	static final long LONG_PRESS_TIME = 1000;
	static final long SHORT_PRESS_TIME = 500;
	/**
	 * Movement below this many pixels on each axis counts as a press, not a drag.
	 */
	static final int MOTION_GUARD_PIXELS = 3;
	
	static final boolean PREF_MANUAL_LOCATION_DEFAULT = false;
	static final float PREF_LATITUDE_DEFAULT = 0.f;
	static final float PREF_LONGITUDE_DEFAULT = 0.f;
	static final String PREF_TZ = "user_timezone";
	static final float PREF_TZ_DEFAULT = 0.f;
	
	static final boolean PREF_LAYER_BEARINGS_DEFAULT = false;
	static final boolean PREF_LAYER_TROPICS_DEFAULT = false;
	static final boolean PREF_LAYER_MYLOCATION_DEFAULT = true;
	static final boolean PREF_SHOW_GRID_DEFAULT = false;
	static final boolean PREF_SCREEN_HOLD_DEFAULT = true;
	static final boolean PREF_HIGHRES_MAP_DEFAULT = true;
	
	/**
	 * Values of the time format preference as parsed by getStringPrefAsInt. The UTC format makes
	 * the clock show UTC and zeroes the time zone offset.
	 */
	static final int PREF_TIME_FORMAT_12_HOUR = 1;
	static final int PREF_TIME_FORMAT_24_HOUR = 2;
	static final int PREF_TIME_FORMAT_UTC = 3;
	static final int PREF_TIME_FORMAT_DEFAULT = PREF_TIME_FORMAT_24_HOUR;
	
	/**
	 * Date format codes handed to Utilities.formatDate through mPrefDateFormat.
	 */
	static final int PREF_DATE_FORMAT_MMMDDYYYY = 1;
	static final int PREF_DATE_FORMAT_MMDDYY = 2;
	static final int PREF_DATE_FORMAT_DDMMMYYYY = 3;
	static final int PREF_DATE_FORMAT_DEFAULT = 1;
	
	static final String PREF_VERSION = "app_version";
	static final String PREF_SUNSPOTS = "index_ssn";
	static final String PREF_SOLAR_FLUX = "index_sf";
	static final String PREF_K_INDEX = "index_k";
	static final String PREF_A_INDEX = "index_a";
	static final String PREF_LAST_INDICES_LOAD   = "load_indices";
	static final String PREF_SUN_IMAGE_LOAD   = "load_sun";

	
	/**
	 * Values stored in mPendingTouchEvent; zero means no pending press.
	 */
	static final int PENDING_EVENT_SUN = 1;
	static final int PENDING_EVENT_MYLOCATION = 2;
	
	/**
	 * Delay in milliseconds before the zoom buttons hide after the last touch or zoom.
	 */
	static final long MAP_BUTTONS_HOLD_MS = 4000;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int ACTIVITY_LAYERS = 1;
	static final int ACTIVITY_SETTINGS = 2;
	static final int ACTIVITY_HELP = 3;
	

	
	static final String FLURRY_APP_KEY              =	"YOUR_FLURRY_API_KEY";

	
	/**
	 * Are ALL features enabled in this version?
	 */
	static final boolean ALL_FEATURES = true;
	
	boolean mMapLayoutComplete = false;
	
	LocationManager mLocationManager = null;
	LocationListener mLocationListener = null;
	
	/**
	 * Single shared location object. Views receive its coordinates by value, so after changing it
	 * each view must be told again through setLocation.
	 */
	CurrentLocation mCurrentLocation = new CurrentLocation();
	
	Locale mLocale;
	Configuration mConfiguration;
	
	Astrometry mAstrometry;
	Utilities mUtil;
	MapView mMapView;
	ShadowView mShadowView;
	IconLayerView mIconLayerView;
	TextView mMapClock;
	ImageButton mLayersButton;
	ImageButton mUnlockClockButton;
	ImageView mDateButtonDD;
	ImageView mDateButtonD;
	ImageView mDateButtonU;
	ImageView mDateButtonUU;
	ImageView mCalendarButton;
	Button mZoomInButton;
	Button mZoomOutButton;
	ImageButton mSettingsButton;
	ViewTreeObserver mMapViewObserver;
	ViewTreeObserver mShadowViewObserver;
	ViewTreeObserver mIconLayerViewObserver;
	
	boolean mPrefHighResMap = PREF_HIGHRES_MAP_DEFAULT;
	
	/**
	 * Wall-clock millisecond stamps of the last clock and shadow refresh. They are zeroed on timer
	 * start, so the first tick refreshes both.
	 */
	long mLastClockUpdate;
	long mLastShadowUpdate;
	
	Context mCtx;
	SharedPreferences mPrefs;
	
	/**
	 * setNow assigns the mNow instance to mCurrentDate. Date buttons that edit mCurrentDate
	 * therefore also change mNow until setNow replaces it. mUtc is a separate calendar in GMT.
	 */
	GregorianCalendar mNow;
	GregorianCalendar mCurrentDate;
	GregorianCalendar mUtc;
	/**
	 * True while the displayed time is frozen on a chosen date or a dragged time. The update timer
	 * stops itself on its next tick when this is set.
	 */
	boolean mClockLocked;
	
	View mClockStatusBar;
	ImageView mClockTicker;
	/**
	 * Half the ticker drawable's intrinsic width, which is the step the ticker padding advances
	 * each tick. mStatusBarWidth stays zero until the map's first layout pass.
	 */
	int mClockTickerWidth;
	int mClockTickerPadding = 0;
	int mStatusBarWidth = 0;
	
	boolean mScreenHoldEnabled;
	
	boolean mLayerSun;
	boolean mLayerTropics;
	boolean mLayerBearings;
	boolean mLayerMyLocation;
	int mLayerMap;
	int mLayerShadowMap;
	int mLayerShadowTwilight;
	
	boolean mPrefManualLocation;
	float mPrefLocationLatitude;
	float mPrefLocationLongitude;
	String mPrefManualGrid;
	String mPrefAutoGrid;
	boolean mPrefShowGrid;
	int mPrefTimeFormat;
	int mPrefDateFormat;
	boolean mPrefScreenHold;
	float mPrefTZ;
	
	int mPrefAindex;
	int mPrefKindex;
	int mPrefSF;
	int mPrefSSN;
	long mPrefSolarIndicesLoaded;
	long mPrefSunLoaded;
	
	double mPrefAutoLatitude;
	double mPrefAutoLongitude;
	long mPrefAutoLocationTime;
	int mPrefVersion;
	
	/**
	 * Hours as fractions, so 14:30 is 14.5. mCurrentTzOffset is local minus UTC hours and can be
	 * off by 24 across midnight; the modulo in setHourByTz absorbs that.
	 */
	float mCurrentHour;
	float mCurrentUtcHour;
	float mCurrentTzOffset;
	
	SunTimesDialog mSunTimesDialog = new SunTimesDialog();
	SolarIndexDialog mSolarIndexDialog = new SolarIndexDialog();
	DateSetDialog mDateSetDialog = new DateSetDialog();
	HelpDialog mHelpDialog;
	MyLocationDialog mMyLocationDialog;
	LocationSetDialog mLocationSetDialog = new LocationSetDialog();
	
	/**
	 * State of one gesture. mMotionBlock suppresses panning, and mTouchPreviousPx is the last
	 * point panned to, so each shift is incremental. The pixel fields hold what the shadow and
	 * icon views report at the touch-down point.
	 */
	boolean mMotionBlock;
	long mTouchDownTime;
	long mTouchUpTime;
	int[] mTouchDownPx;
	int[] mTouchUpPx;
	int[] mTouchPreviousPx;
	int mPendingTouchEvent;  //any pending "press" events
	int mShadowPixel;
	int mIconLayerPixel;
	int mMapPixel;
	
	/**
	 * Java Timer & Callback timer to invoke updates to shadow
	 * and clock time (if auto-update is on).
	 */
	Timer mUpdateTimer;
	/**
	 * Timer tasks run off the UI thread, so each tick posts this runnable through runOnUiThread
	 * and views are touched only from the UI thread.
	 */
	Runnable mUpdateTimerRunnable = new Runnable() {
		public void run() {
			updateTimer();
		}
	};
	/**
	 * Tick period. The clock text refreshes once UPDATE_TIMER_CLOCK_UPDATE has passed since its
	 * last refresh, and the shadow once UPDATE_TIMER_SHADOW has passed, all in milliseconds.
	 */
	static final int UPDATE_TIMER_INTERVAL = 2000;
	static final int UPDATE_TIMER_SHADOW = 60000;
	static final int UPDATE_TIMER_CLOCK_UPDATE = 15000;

	/**
	 * Anti-emesis timestamp to prevent dual-event dispatching, as well as
	 * duplicate ACTION_UP events.
	 */
	long mDispatchEventTime = 0;
	
	/**
	 * Track status of map buttons
	 */
	boolean mShowingMapButtons = false;
	
	/**
	 * Track time remaining for map buttons
	 */
	Timer mShowMapButtonsTimer = null;
	/**
	 * Posted to the UI thread by the one-shot hide timer that clearMapButtons schedules.
	 */
	Runnable mHideMapButtonsRunnable = new Runnable() {
		public void run() {
			hideMapButtons();
		}
	};
	
	/**
	 * Static cache of the earth shadow bitmap.
	 */
	static Bitmap sShadowBitmap = null;
	static int sShadowDate = 0;

	/**
	 * Platform and memory capabilities, set in onCreate().
	 */
	static boolean sRenderscript;
	static boolean sMutable;	
	static int sMemoryClass;
	static long sMaxMemory;
	static boolean sHighresMapAvailable;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		setContentView(R.layout.main);
		
		// Both capability flags depend only on the API level and are true from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sRenderscript = true;
			sMutable = true;
		} else {
			sRenderscript = false;
			sMutable = false;
		}
		
	    final ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    sMemoryClass = am.getMemoryClass();
	    
	    Runtime rt = Runtime.getRuntime();
	    sMaxMemory    = rt.maxMemory();
	    
	    // High-res maps need at least this many bytes of heap as reported by maxMemory, plus Jelly
	    // Bean or later.
	    sHighresMapAvailable = sMaxMemory >= 50331648 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Preferences are read before the location and clock are set up, because
		// setCurrentLocation and setNow branch on them.
		loadLayerSettings();
		loadUserSettings();
		loadAutoLocation();
		
		// Below Jelly Bean the high-res preference is forced off and written back, so the stored
		// value matches what is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && mPrefHighResMap) {
			mPrefHighResMap = false;
		    SharedPreferences.Editor ed = mPrefs.edit();
		    ed.putBoolean(getResources().getString(R.string.pref_highres_map), mPrefHighResMap);
		    ed.commit();
		}
		
		// mUtil must exist before setCurrentLocation, which uses it for grid conversions, and
		// before setClock, which formats with it.
		mUtil = new Utilities(this);
	
		mConfiguration = getResources().getConfiguration();
		mLocale = mConfiguration.locale;
		
		mMapClock = (TextView)findViewById(R.id.map_clock);
		mClockLocked = false; 
		// setNow creates mAstrometry from mCurrentLocation before setCurrentLocation has filled
		// it, so it starts at the fields' zero values. setCurrentLocation then moves it to the
		// real location through setLocation.
		setNow();
		setClock();
		setCurrentLocation();
		
		mClockStatusBar     = findViewById(R.id.clock_status_bar);
		mClockTicker        = (ImageView)findViewById(R.id.clock_ticker);
		mClockTickerWidth = mClockTicker.getDrawable().getIntrinsicWidth()/2;
		
		mLayersButton       = (ImageButton)findViewById(R.id.btn_layers);
		mUnlockClockButton  = (ImageButton)findViewById(R.id.btn_unlock_clock);		
		mDateButtonDD       = (ImageView)findViewById(R.id.btn_set_date_dd);
		mDateButtonD        = (ImageView)findViewById(R.id.btn_set_date_d);
		mCalendarButton     = (ImageView)findViewById(R.id.btn_calendar);
		mDateButtonU        = (ImageView)findViewById(R.id.btn_set_date_u);
		mDateButtonUU       = (ImageView)findViewById(R.id.btn_set_date_uu);
		mSettingsButton     = (ImageButton)findViewById(R.id.btn_settings);
		mZoomInButton       = (Button)findViewById(R.id.btn_zoom_map_in);
		mZoomOutButton      = (Button)findViewById(R.id.btn_zoom_map_out);
		// Zoom out starts disabled; showMapButtons recomputes both buttons from the zoom level.
		mZoomOutButton.setEnabled(false);
		
		
		mMapView = (MapView)findViewById(R.id.map);
		
		initializeMapView();
		mMapView.goHome();
		if (savedInstanceState != null) {
			savedInstanceState.getIntArray("viewport");
		}
		
		mShadowView = (ShadowView)findViewById(R.id.shadow);
		initializeShadowView();

		mIconLayerView = (IconLayerView)findViewById(R.id.iconlayer);
		initializeIconLayerView();
		
		// One listener serves all three stacked views, so a touch behaves the same whichever layer
		// receives it.
		mMapView.setOnTouchListener(this);
		mShadowView.setOnTouchListener(this);
		mIconLayerView.setOnTouchListener(this);
		
		mMapViewObserver = mMapView.getViewTreeObserver();
		// These layout listeners stay registered and run on every layout pass, letting each view
		// re-measure after size changes. The map listener also records the width used to wrap the
		// clock ticker.
		mMapViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() {
				mMapView.setMeasures();
				mStatusBarWidth = mMapView.getWidth();
			}
		});
		
		mShadowViewObserver = mShadowView.getViewTreeObserver();
		mShadowViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() {
				mShadowView.setMeasures();
			}
		});
		
		mIconLayerViewObserver = mIconLayerView.getViewTreeObserver();
		mIconLayerViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() {
				mIconLayerView.setMeasures();
			}
		});
		
		// Marks the keep-screen-on flag as not yet applied, so setScreenHold in onResume actually
		// adds it.
		mScreenHoldEnabled = false;
		
		// Starts with the zoom buttons hidden and the clock shown as unlocked;
		// clockUnlockIndication also sets mClockLocked to false.
		hideMapButtons();
		clockUnlockIndication();
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Manual mode gets no listener here; checkLocationChange starts one later if the user
		// switches to automatic.
		if (! mPrefManualLocation) {
			startLocationListener();
		}
		
		if (! sRenderscript) {
			checkOldAndroidWarning();
		}
	}
	
	/**
	 * Pushes the current location and the map layer choice to the map view. Called at creation and
	 * again on every onStart.
	 */
	private void initializeMapView() {
		mMapView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
		mMapView.setLayers(mLayerMap, mPrefHighResMap);
	}
	
	/**
	 * A locked clock passes only the date; otherwise the live UTC hour is passed too, so the
	 * shadow matches the clock state.
	 */
	private void initializeShadowView() {
		mShadowView.setMapView(mMapView);
		mShadowView.setLayers(mLayerShadowMap, mLayerShadowTwilight);
		if (mClockLocked) {
			mShadowView.setDate(mCurrentDate, mAstrometry);
		} else {
			mShadowView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
		}
	}
	
	/**
	 * Follows the same clock-state rule as initializeShadowView, plus the location, the link to
	 * the map view and which icons to draw.
	 */
	private void initializeIconLayerView() {
		mIconLayerView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
		mIconLayerView.setMapView(mMapView);
		mIconLayerView.setLayers(mLayerSun, mLayerTropics, mLayerMyLocation);
		if (mClockLocked) {
			mIconLayerView.setDate(mCurrentDate, mAstrometry);
		} else {
			mIconLayerView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the map viewport under "viewport" in the saved state bundle.
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			int[] vp = mMapView.getViewport();
			outState.putIntArray("viewport", vp);
		}
	}
	
	/**
	 * Chooses manual or stored automatic coordinates. If both come out as exactly 0 and 0, it
	 * falls back to the centre of the stored grid cell, and failing that to a longitude guessed
	 * from the time zone. The grid is then recomputed from the chosen point, and mAstrometry, if
	 * present, is moved there.
	 */
	private void setCurrentLocation() {
		if (mPrefManualLocation) {
			mCurrentLocation.latitude = mPrefLocationLatitude;
			mCurrentLocation.longitude = mPrefLocationLongitude;
			mCurrentLocation.grid = mPrefManualGrid;
			mCurrentLocation.autoTime = 0;
			mCurrentLocation.auto = false;
		} else {
			mCurrentLocation.latitude = mPrefAutoLatitude;
			mCurrentLocation.longitude = mPrefAutoLongitude;
			mCurrentLocation.grid = mPrefAutoGrid;
			mCurrentLocation.autoTime = mPrefAutoLocationTime;
			mCurrentLocation.auto = true;
		}
		
		if (mCurrentLocation.latitude == 0.f && mCurrentLocation.longitude == 0.f) {
			float myLocation[] = mUtil.gridToLatLong(mCurrentLocation.grid, true); //use grid-cell center

			if (myLocation[0] == 0.f && myLocation[1] == 0.f) {
				// no location known: guess a longitude from the time zone offset
				mCurrentLocation.latitude = 0.f;
				GregorianCalendar now = new GregorianCalendar();
				// ZONE_OFFSET leaves out daylight saving. Example: 3600000 ms gives tz 1 and
				// longitude 1 × 15 − 7.5 = 7.5.
				float tz = (float)now.get(Calendar.ZONE_OFFSET) / 1000.f / 3600.f;
				mCurrentLocation.longitude = tz * 15.f - 7.5f;
				
				
			} else {
				mCurrentLocation.latitude = myLocation[0];
				mCurrentLocation.longitude = myLocation[1];
			}
			mCurrentLocation.grid = mUtil.latLongToGrid(mCurrentLocation.latitude, mCurrentLocation.longitude, false);
		

		}
	    
	    if (mAstrometry != null) {
	    	mAstrometry.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
	    }
	}
	
	/**
	 * Recomputes the location from preferences and reports whether it moved. In automatic mode
	 * with no stored fix (time 0) it returns false and changes nothing. Movement is judged only by
	 * the grid string, so new coordinates inside the same grid cell leave mCurrentLocation as it
	 * was. On a change mAstrometry follows, but the caller must update the views.
	 */
	private boolean updateCurrentLocation() {
		double newLatitude, newLongitude;
		long newTime;
		String newGrid;
		boolean updated = false;
		
		if (mPrefManualLocation) {
			newLatitude = mPrefLocationLatitude;
			newLongitude = mPrefLocationLongitude;
			newGrid = mPrefManualGrid;
			newTime = 0;
		}
		else if (mPrefAutoLocationTime > 0) {
			newLatitude = mPrefAutoLatitude;
			newLongitude = mPrefAutoLongitude;
			newTime = mPrefAutoLocationTime;
			newGrid = mPrefAutoGrid;
		} else {
			return updated;
		}
		
		if (newGrid.equals(mCurrentLocation.grid)) {
			updated = false;
		} else {
			updated = true;
		}
		
		if (updated) {
			mCurrentLocation.latitude = newLatitude;
			mCurrentLocation.longitude = newLongitude;
			mCurrentLocation.grid = newGrid;
			mCurrentLocation.autoTime = newTime;
			
			if (mAstrometry != null) {
				mAstrometry.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
			}
		}
		
		return updated;
	}
	
	/**
	 * Creates the listener once and reuses it afterwards. It requests passive-provider updates at
	 * most once an hour (3600000 ms) or per 1000 m, and applies the last known passive fix at once
	 * if there is one. Any exception from the location manager is logged and shown as a toast
	 * instead of ending creation.
	 */
	private void startLocationListener() {
		if (mLocationListener == null) {
            if (! mPrefManualLocation) {
                	   mLocationListener = new LocationListener() {
                		   public void onLocationChanged(Location location) {
                			   setAutoLocation(location);
                		   }

                		   public void onStatusChanged(String provider, int status, Bundle extras) {}
                		   public void onProviderEnabled(String provider) {}
                		   public void onProviderDisabled(String provider) {}
                       };
                }
		}
		
		if (! mPrefManualLocation) {
			try {
				mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 3600000, 1000.0f, mLocationListener);
				Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (location != null) {
					setAutoLocation(location);
				}
			} catch(Exception e) {
				Log.w(TAG, "Unable to auto-detect location [startLocationListener]: " + e);
				Toast.makeText(mCtx, R.string.toast_no_location_provider, Toast.LENGTH_LONG).show();
			}
		} else {
			stopLocationListener(); //no more updates until they switch back to auto
		}
	}
	
	/**
	 * The listener field is not cleared, so a later startLocationListener reuses the same
	 * listener.
	 */
	private void stopLocationListener() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
	
	/**
	 * Persists every fix, but redraws the map and icons only when the fix moved the current
	 * location to another grid cell.
	 */
	private void setAutoLocation(Location location) {
		mPrefAutoLatitude = location.getLatitude();
		mPrefAutoLongitude = location.getLongitude();		
		mPrefAutoLocationTime = location.getTime();
		mPrefAutoGrid = mUtil.latLongToGrid(mPrefAutoLatitude, mPrefAutoLongitude, true);
		storeAutoLocation();
		if (updateCurrentLocation()) {
			mMapView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
			mIconLayerView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
			mIconLayerView.invalidate();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen hold is applied again here because onStop releases it.
		setScreenHold(mPrefScreenHold);
		// Paired with stopUpdateTimer in onPause, so the clock ticks only while the activity is in
		// the foreground.
		startUpdateTimer();		
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		try {
		  Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) { 
			e.printStackTrace();
		}

	    if (FLURRY) {
		    FlurryAgent.onStartSession(this, FLURRY_APP_KEY);
	    }
		
		// Pushes location, layers and date to the views again after onStop paused them; the null
		// checks cover views not yet found.
		if (mMapView != null) {
			initializeMapView();
		}
		
		if (mShadowView != null) {
			initializeShadowView();
		}
		
		if (mIconLayerView != null) {
			initializeIconLayerView();
		}

		setScreenHold(mPrefScreenHold);

	}


	@Override
	protected void onStop() {
		// Ends the analytics session, then pauses the views and releases the screen hold while the
		// activity is not visible.
		if (FLURRY) {
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
		if (mMapView != null) {
			mMapView.pause();
		}
		if (mShadowView != null) {
			mShadowView.pause();
		}
		if (mIconLayerView != null) {
			mIconLayerView.pause();
		}
		setScreenHold(false);
	}
	
	@Override
	protected void onDestroy() {
		// The passive listener holds this activity, so it is removed with it.
		stopLocationListener();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopUpdateTimer();
	}
	
	/**
	 * Tracks the flag locally, so repeated calls add or clear FLAG_KEEP_SCREEN_ON only when the
	 * state changes.
	 */
	private void setScreenHold(boolean hold) {
		if (hold) {
			if (! mScreenHoldEnabled) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mScreenHoldEnabled = true;
			}
		} else {
			if (mScreenHoldEnabled) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mScreenHoldEnabled = false;
			}
		}
	}
	
	/**
	 * Does nothing while the clock is locked; resetClock calls it again after unlocking. It uses a
	 * daemon timer whose first tick comes after 250 ms, then every UPDATE_TIMER_INTERVAL.
	 */
	private void startUpdateTimer() {
		if (! mClockLocked) {
			// A timer still running from before a lock that no tick has stopped yet is cancelled.
			stopUpdateTimer();
			mLastShadowUpdate = 0;
			mLastClockUpdate = 0;
			mUpdateTimer = new Timer(true);
			mUpdateTimer.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(mUpdateTimerRunnable);
				}
			}, 250, UPDATE_TIMER_INTERVAL);
		}
	}
	
	/**
	 * Runs on the UI thread each tick. After a start both stamps are 0, so the first tick
	 * refreshes clock and shadow. After that the clock refreshes about every eighth tick (16 s at
	 * 2 s steps reaches 15 s) and the shadow about every thirtieth.
	 */
	private void updateTimer() {
		long now = System.currentTimeMillis();
		if (mClockLocked) {
			stopUpdateTimer();
		} else {
			if (now - mLastClockUpdate >= UPDATE_TIMER_CLOCK_UPDATE) {
				setNow();
				setClock();
				mLastClockUpdate = now;
			}
			
			if (now - mLastShadowUpdate >= UPDATE_TIMER_SHADOW && mShadowView != null && mIconLayerView != null) {
				mShadowView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
				mIconLayerView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
				mLastShadowUpdate = now;
			}
			
			// The ticker moves right by half its width each tick and wraps near the end of the
			// bar. Example: a width of 20 gives steps of 10. With a 400 px bar the padding goes
			// 10, 20, up to 390, then 400 ≥ 397 resets it to 0. Before layout the bar width is 0,
			// so the padding resets every tick.
			mClockTickerPadding += mClockTickerWidth;
			if (mClockTickerPadding >= mStatusBarWidth - 3) {
				mClockTickerPadding = 0;
			}
			mClockTicker.setPadding(mClockTickerPadding, 0, 0, 0);
		}
	}
	
	
	/**
	 * Cancel plus purge drops any queued tasks. Nulling the field lets startUpdateTimer and this
	 * method tell whether a timer is running.
	 */
	private void stopUpdateTimer() {
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
		}
	}
    
	
    /**
     * Each zoom restarts the button hide timer and passes both buttons to the map view. The
     * overlays are then redrawn for the new scale.
     */
    public void onClickZoomOut(View _view) {
    	resetMapButtonsTimer();
    	mMapView.zoomOut(mZoomInButton, mZoomOutButton, false);
    	mShadowView.invalidate();
    	mIconLayerView.invalidate();
    }       
    
    public void onClickZoomIn(View _view) {
    	resetMapButtonsTimer();
    	mMapView.zoomIn(mZoomInButton, mZoomOutButton, false);
    	mShadowView.invalidate();
    	mIconLayerView.invalidate();
    }
    
    public void onClickHelp(View _view) {
    	if (FLURRY) {
    		FlurryAgent.onEvent("Help");
    	}
    	FragmentManager fm = getSupportFragmentManager();
    	// Created on first use and reused after that.
    	if (mHelpDialog == null) {
    		mHelpDialog = new HelpDialog();
    	}
    	mHelpDialog.show(fm, "fragment_help");
    }
    
    /**
     * The four step buttons move mCurrentDate by a month or a week, then lock the clock through
     * setCalendarDate. The calendar button opens the date dialog preloaded with the current date
     * and returns without changing anything. Any other view is ignored. Month steps use
     * GregorianCalendar.add, which keeps the day inside the new month, so 31 January plus one
     * month gives the last day of February.
     */
    public void onClickDateSet(View _view) {
    	if (FLURRY) {
    		FlurryAgent.onEvent("Date_set");
    	}
    	if (_view == mDateButtonDD) {
    		mCurrentDate.add(Calendar.MONTH, -1);
    	} else if (_view == mDateButtonD) {
    		mCurrentDate.add(Calendar.DAY_OF_YEAR, -7);
    	} else if (_view == mDateButtonU) {
    		mCurrentDate.add(Calendar.DAY_OF_YEAR, 7);
    	} else if (_view == mDateButtonUU) {
    		mCurrentDate.add(Calendar.MONTH, 1);
    	} else if (_view == mCalendarButton) {
        	FragmentManager fm = getSupportFragmentManager();
        	mDateSetDialog.setDate(mCurrentDate); //always reset to current
        	// show can throw when the dialog is already added, so a repeated tap is logged and
        	// ignored.
        	try {
        		mDateSetDialog.show(fm, "fragment_date_set");
        	} catch (Exception e) {
        		Log.e(TAG, "dateSetDialog already showing, so abort");
        	}
        	return;
    	} else {
    		return;
    	}
    	
    	setCalendarDate(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.DAY_OF_YEAR));
    }
    
    /**
     * Sets year first, then day of year. It updates mAstrometry and the clock text, and gives both
     * views the date without a time. Finally it locks the clock, so the update timer stops on its
     * next tick instead of overwriting the chosen date.
     */
    public void setCalendarDate(int year, int doy) {
    	mCurrentDate.set(Calendar.YEAR, year);
    	mCurrentDate.set(Calendar.DAY_OF_YEAR, doy);
	   	mAstrometry.setCalendar(mCurrentDate);
	   	setClock();
	   	if (mShadowView != null) {
    		mShadowView.setDate(mCurrentDate, mAstrometry);
    	}
    	if (mIconLayerView != null) {
    		mIconLayerView.setDate(mCurrentDate, mAstrometry);
    	}
    	if (! mClockLocked) {
    		clockLockIndication();
    	}
    }
    
    /**
     * Returns to live time. It reads the current instant, redraws with the UTC hour, unlocks, and
     * restarts the timer that updateTimer stopped while the clock was locked.
     */
    public void resetClock() {
    	setNow();
    	setClock();
    	if (mShadowView != null) {
    		mShadowView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
    	}
    	if (mIconLayerView != null) {
    		mIconLayerView.setDateAndTime(mCurrentDate, mAstrometry, mCurrentUtcHour);
    	}
    	if (mClockLocked) {
    		clockUnlockIndication();
    	}
    	startUpdateTimer();
    }
    
    public void onClickSettings(View _view) {
    	if (FLURRY) {
    		FlurryAgent.onEvent("Settings_click");
    	}
    	// The result arrives in onActivityResult under ACTIVITY_SETTINGS, where changed settings
    	// are applied.
    	Intent i = new Intent(this, SettingsPreferences.class);
    	startActivityForResult(i, ACTIVITY_SETTINGS);
    }
    
    public void onClickLayers(View _view) {
    	if (FLURRY) {
    		FlurryAgent.onEvent("Layers_click");
    	}
    	Intent i = new Intent(this, LayerPreferences.class);
    	startActivityForResult(i, ACTIVITY_LAYERS);
    }
    
    public void onClickClockUnlock(View _view) {
    	if (FLURRY) {
    		FlurryAgent.onEvent("Reset_clock");
    	}
    	resetClock();
    }

	
	/**
	 * Returns true for every event, so the gesture is consumed here whichever layer received it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		long now = System.currentTimeMillis();

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts with no pending press and panning allowed.
			mPendingTouchEvent = 0;
			mMotionBlock = false;
			mTouchDownTime = now;
			mTouchDownPx = new int[] { (int)event.getX(), (int)event.getY() };
			mTouchPreviousPx = new int[] { (int)event.getX(), (int)event.getY() };
			// The values under the finger decide the gesture. The sun or own-location icon makes a
			// pending press, a shadow pixel above PIXEL_DAY makes a shadow drag, and anything else
			// pans the map.
			mShadowPixel = mShadowView.getPixel(mTouchDownPx);
			mIconLayerPixel = mIconLayerView.getPixel(mTouchDownPx);
			// A touch starting on the sun or on my location becomes a pending press, and the map
			// does not pan or slide.
			if (mIconLayerPixel == IconLayerView.PIXEL_SUN) {
				mPendingTouchEvent = PENDING_EVENT_SUN;
				mMotionBlock = true; //this touch started on the sun
				break;
			} else if (mIconLayerPixel == IconLayerView.PIXEL_MYLOCATION) {
				mPendingTouchEvent = PENDING_EVENT_MYLOCATION;
				mMotionBlock = true; //this touch started on my location
				break;
			}
			
			// showMapButtons cancels any pending hide, so the buttons stay up while the finger is
			// down.
			showMapButtons();

			break;
			
		case MotionEvent.ACTION_UP:
			mTouchUpPx = new int[] { (int)event.getX(), (int)event.getY() };
			
			// The gesture ends as a press when motion was blocked or the finger is within the
			// guard horizontally of the last panned point. Example: a release after 700 ms without
			// moving fires the long action. 700 is above SHORT_PRESS_TIME, while the 1000 ms long
			// press in ACTION_MOVE had not yet fired. Otherwise the remaining offset is applied as
			// a final shift.
			if (mMotionBlock || Math.abs(event.getX() - mTouchPreviousPx[0]) <= MOTION_GUARD_PIXELS) {
				dispatchTouchEvent(mPendingTouchEvent, now - mTouchDownTime);
			} else {
				int shiftX = mTouchPreviousPx[0] - (int)event.getX();
				int shiftY = mTouchPreviousPx[1] - (int)event.getY();
				// A day pixel, or none, pans the whole map. A twilight or night pixel drags the shadow
				// horizontally, which changes the displayed time, while vertical motion still pans
				// the map.
				if (mShadowPixel <= ShadowView.PIXEL_DAY) {
					mMapView.shift(shiftX, shiftY);
					mShadowView.invalidate();
					mIconLayerView.invalidate();
				} else {
					mMapView.shift(0, shiftY);
					mShadowView.shift(shiftX);
					mIconLayerView.shiftShadow(shiftX);
				}
				// The clock follows the shadow's time after a drag; getTime is taken as a UTC hour
				// and converted to the display zone.
				setHourByTz(mShadowView.getTime());
				setClock();
			}

			// Clears the press state and starts the delayed hide of the zoom buttons.
			mPendingTouchEvent = 0;
			mMotionBlock = false;
			if (mShowingMapButtons) {
				clearMapButtons();
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			long pressInterval = now - mTouchDownTime;
			// The shift is the previous point minus the current one, so dragging right by 10 px
			// gives shiftX of −10.
			if (! mMotionBlock && (Math.abs(event.getX() - mTouchPreviousPx[0]) >= MOTION_GUARD_PIXELS || Math.abs(event.getY() - mTouchPreviousPx[1]) >= MOTION_GUARD_PIXELS)) {
				mPendingTouchEvent = 0; //moving cancels any pending press
				int shiftX = mTouchPreviousPx[0] - (int)event.getX();
				int shiftY = mTouchPreviousPx[1] - (int)event.getY();
				if (mShadowPixel <= ShadowView.PIXEL_DAY) {
					mMapView.shift(shiftX, shiftY);
					mShadowView.invalidate();
					mIconLayerView.invalidate();
				} else {
					// Dragging the shadow scrubs the time, so the clock is locked and the update
					// timer stops on its next tick.
					if (! mClockLocked) {
						clockLockIndication();
					}
					mMapView.shift(0, shiftY);
					mShadowView.shift(shiftX);
					mIconLayerView.shiftShadow(shiftX);
				}
				mTouchPreviousPx[0] = (int)event.getX();
				mTouchPreviousPx[1] = (int)event.getY();
				
				setHourByTz(mShadowView.getTime());
				setClock();
			} else if (mPendingTouchEvent > 0 && pressInterval > LONG_PRESS_TIME) {
				dispatchTouchEvent(mPendingTouchEvent, pressInterval);
				mPendingTouchEvent = 0;
				mMotionBlock = true; //don't allow them to slide the clock yet
			}
			break;	
			
		}
		
		return true;
	}

	/**
	 * Every call restarts the zoom-button timer, even for event 0. A press fires only if
	 * SHORT_PRESS_TIME has passed since the last dispatch, which drops a second dispatch in quick
	 * succession. Up to 500 ms gives sun times or location detail; longer gives solar indices or
	 * the location setting.
	 */
	private void dispatchTouchEvent(int event, long pressInterval) {
		long now = System.currentTimeMillis();
		resetMapButtonsTimer();
		//fire the pending event tied to sun/mylocation
		if (event != 0 && (now - mDispatchEventTime) >= SHORT_PRESS_TIME) {
			if (event == PENDING_EVENT_SUN) {
				if (pressInterval <= SHORT_PRESS_TIME) {
					if (FLURRY) {
				    	FlurryAgent.onEvent("Sun_times");
					}
					showSunTimes();
				} else {
					if (FLURRY) {
				    	FlurryAgent.onEvent("Sun_indices");
					}
					showSolarIndices();
				}
			} else if (event == PENDING_EVENT_MYLOCATION) {
				if (pressInterval <= SHORT_PRESS_TIME) {
					if (FLURRY) {
				    	FlurryAgent.onEvent("Location_detail");
					}
					showLocationDetail(true);
				} else {
					if (FLURRY) {
				    	FlurryAgent.onEvent("Location_set");
					}
					showLocationSet();
				}
			}
			mDispatchEventTime = now;
		}
	}
	
	/**
	 * Hides only the zoom buttons; the clock view that showMapButtons made visible stays visible.
	 */
	private void hideMapButtons() {
        mZoomInButton.setVisibility(View.GONE);
        mZoomOutButton.setVisibility(View.GONE);
        mShowingMapButtons = false;
   }
	
	/**
	 * Schedules at most one hide; a new one is possible only after showMapButtons has cancelled
	 * the old timer.
	 */
	private void clearMapButtons() {
		if (mShowingMapButtons && mShowMapButtonsTimer == null) {
			mShowMapButtonsTimer = new Timer(true);
			mShowMapButtonsTimer.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(mHideMapButtonsRunnable);
				}
			}, MAP_BUTTONS_HOLD_MS);
		}
	}
	
	/**
	 * Keeps the buttons up for a full MAP_BUTTONS_HOLD_MS from now.
	 */
	private void resetMapButtonsTimer() {
		showMapButtons();
		clearMapButtons();
	}
	
    private void showMapButtons() {
    	if (mShowMapButtonsTimer != null) {
    		mShowMapButtonsTimer.cancel();
    		mShowMapButtonsTimer.purge();
    		mShowMapButtonsTimer = null;
    	}
        mZoomInButton.setVisibility(View.VISIBLE);
        mZoomOutButton.setVisibility(View.VISIBLE);
        if (mMapView != null) {
        	int zoom = mMapView.getZoom();
            // Zoom-in stops at the low-res maximum, or at the maximum when the map is in high-res
            // mode.
            mZoomOutButton.setEnabled( zoom > MapView.ZOOM_MIN);
            mZoomInButton.setEnabled( zoom < MapView.ZOOM_MAX_LOWRES || ( mMapView.isHighResMapping() && zoom < MapView.ZOOM_MAX) );
        }
        mMapClock.setVisibility(View.VISIBLE);
        mShowingMapButtons = true;
    }
	
	/**
	 * The status bar colour, the unlock button and mClockLocked change together; the button lets
	 * the user return to live time.
	 */
	private void clockLockIndication() {
		mUnlockClockButton.setVisibility(View.VISIBLE);
		mClockStatusBar.setBackgroundColor(0xFFFF0000);
		mClockLocked = true;
	}
	
	private void clockUnlockIndication() {
		mUnlockClockButton.setVisibility(View.INVISIBLE);
		mClockStatusBar.setBackgroundColor(0xFF00FF00);
		mClockLocked = false;
	}
	
	/**
	 * Shows mCurrentDate and mCurrentHour on two lines. The minute argument is 0 because the hour
	 * already carries the fraction.
	 */
	private void setClock() {
		String date = mUtil.formatDate(mCurrentDate, mPrefDateFormat, true);
		String time = mUtil.formatTime(mCurrentHour, 0f, mPrefTimeFormat);
		mMapClock.setText(date+"\n"+time);
	}
	
	/**
	 * Converts a UTC hour into the display hour. Example: UTC 23.5 with an offset of +2 gives (24
	 * + 23.5 + 2) % 24 = 1.5, and UTC 2 with −5 gives 21. Adding 24 keeps the sum non-negative
	 * before the modulo. In UTC format the hour is used as it is.
	 */
	private void setHourByTz(float utc) {
		if (mPrefTimeFormat == PREF_TIME_FORMAT_UTC) {
			mCurrentHour = utc;
		} else {
			mCurrentHour = ((24.f + utc + mCurrentTzOffset) % 24.f);
		}
	}
	
	/**
	 * The offset is local minus UTC, taken from the two calendars' hour and minute, so across
	 * midnight it is off by 24. For example, local 00:30 and UTC 23:30 give −23, which
	 * setHourByTz's modulo absorbs. mAstrometry is created only once and then just given the new
	 * calendar.
	 */
	private void setNow() {
		mUtc  = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		mCurrentUtcHour = ((float)mUtc.get(GregorianCalendar.HOUR_OF_DAY) + (float)mUtc.get(GregorianCalendar.MINUTE)/60.f);
		if (mPrefTimeFormat == PREF_TIME_FORMAT_UTC) {
			mNow = mUtc;
			mCurrentHour = (float)mUtc.get(GregorianCalendar.HOUR_OF_DAY) + (float)mUtc.get(GregorianCalendar.MINUTE)/60.f;
			mCurrentTzOffset = 0.f;
		} else {
			mNow = new GregorianCalendar();
			mCurrentHour = (float)mNow.get(GregorianCalendar.HOUR_OF_DAY) + (float)mNow.get(GregorianCalendar.MINUTE)/60.f;
			mCurrentTzOffset = ((float)mNow.get(GregorianCalendar.HOUR_OF_DAY) + (float)mNow.get(GregorianCalendar.MINUTE)/60.f) - mCurrentUtcHour;
		}
	
		mCurrentDate = mNow;
		if (mAstrometry == null) {
			mAstrometry = new Astrometry(mNow, Math.toRadians(mCurrentLocation.latitude), Math.toRadians(mCurrentLocation.longitude));
		} else {
			mAstrometry.setCalendar(mNow);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  switch (requestCode) {
		    case ACTIVITY_LAYERS:
		    	// Snapshots the old values, so each view is reconfigured only when its own layers
		    	// changed.
		    	int oldMap = mLayerMap;
		    	boolean oldTropics = mLayerTropics;
		    	int oldShadowMap = mLayerShadowMap;
		    	int oldShadowTwilight = mLayerShadowTwilight;
		    	boolean oldSun = mLayerSun;
		    	boolean oldMyLocation = mLayerMyLocation;
		    	loadLayerSettings();
		    	if (oldMap != mLayerMap) {
		    		mMapView.setLayers(mLayerMap, mPrefHighResMap);
		    	}
		    	if (oldShadowMap != mLayerShadowMap || oldShadowTwilight != mLayerShadowTwilight) {
		    		mShadowView.setLayers(mLayerShadowMap, mLayerShadowTwilight);
		    	}
		    	if (oldSun != mLayerSun || oldTropics != mLayerTropics || oldMyLocation != mLayerMyLocation) {
		    		mIconLayerView.setLayers(mLayerSun, mLayerTropics, mLayerMyLocation);
		    	}
		    	break;
		    case ACTIVITY_SETTINGS:
		    	int oldTimeFormat = mPrefTimeFormat;
		    	boolean oldHighResMap = mPrefHighResMap;
		    	loadUserSettings();
		    	if (oldTimeFormat != mPrefTimeFormat) {
		    		// UTC mode leaves the offset at zero, so it is taken afresh from the time zone.
		    		mCurrentTzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.f;
		    		// Shows the shadow's current time again in the new format.
		    		setHourByTz(mShadowView.getTime());
		    		setClock();
		    	}
		    	if (oldHighResMap != mPrefHighResMap) {
		    		mMapView.setLayers(mLayerMap, mPrefHighResMap);
		    		mShadowView.invalidate();
			    	mIconLayerView.invalidate();
		    	}
		    	// The zoom buttons are hidden after returning from settings.
		    	hideMapButtons();
		    	break;
		  }
	}
	
	/**
	 * Reloads user settings and reacts to a change of location mode or of manual coordinates; the
	 * views then get mCurrentLocation in every case. Switching back to automatic only restarts the
	 * listener. The displayed location changes once the last known or next fix moves it to another
	 * grid cell.
	 */
	public void checkLocationChange() {
		float oldLatitude = mPrefLocationLatitude;
		float oldLongitude = mPrefLocationLongitude;
		boolean oldManualLocation = mPrefManualLocation;
    	loadUserSettings();
    	
    	if (oldManualLocation && ! mPrefManualLocation) {
    		startLocationListener();
    	} else if (! oldManualLocation && mPrefManualLocation) {
    		stopLocationListener();
    		updateCurrentLocation();
    	} else if (mPrefManualLocation && (oldLatitude != mPrefLocationLatitude || oldLongitude != mPrefLocationLongitude)) {
    		updateCurrentLocation();
    	}		
    	
        if (mMapView != null) {
        	mMapView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
        }
        if (mIconLayerView != null) {
        	mIconLayerView.setLocation(mCurrentLocation.latitude, mCurrentLocation.longitude);
        	mIconLayerView.invalidate();
        }
	}
	
	/**
	 * This activity reads and writes these fields directly. auto marks a location from fixes, and
	 * autoTime holds the fix time, 0 for manual.
	 */
	public class CurrentLocation {
		double latitude;
		double longitude;
		String grid;
		long autoTime;
		boolean auto;
	}
	
	private void showSunTimes() {
		// The result is read as three minute-of-day values in UTC: sunrise, solar noon and sunset.
		// Zero for both sunrise and sunset means there is none that day.
		int[] ss = mAstrometry.sunriseSunset(-0.83); //sunriseSunset in UTC
		
		boolean ssExists = (ss[0] != 0 || ss[2] != 0);
		
		GregorianCalendar utc  = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		GregorianCalendar here = mNow;
		// utcOffset compares the hour and minute of mNow with a fresh UTC calendar, so it wraps
		// across midnight. Example: local 00:30 with UTC 23:30 gives 30 − 1410 = −1380, so offset
		// is 1380. Adding 1440 before the modulo turns ss − 1380 into ss + 60, one hour later.
		int utcOffset = ((here.get(GregorianCalendar.HOUR_OF_DAY) * 60) + here.get(GregorianCalendar.MINUTE)) -
				        ((utc.get(GregorianCalendar.HOUR_OF_DAY)  * 60) + utc.get(GregorianCalendar.MINUTE));

		// Converts the UTC results to local clock minutes. utcOffset is local minus UTC in
		// minutes. For example, utcOffset 120 gives offset = −120, so 120 minutes are added.
		double offset = - utcOffset;
		ss[0] = ((ss[0] - (int)offset) + 1440) % 1440;
		ss[1] = ((ss[1] - (int)offset) + 1440) % 1440;
		ss[2] = ((ss[2] - (int)offset) + 1440) % 1440;

		String sunrise;
		String sunset;
		
		if (ssExists) {
			sunrise = mUtil.formatTime(0.f, ss[0], mPrefTimeFormat);
			sunset = mUtil.formatTime(0.f, ss[2], mPrefTimeFormat);
		} else {
			sunrise = getString(R.string.sunrise_sunset_none);
			sunset = getString(R.string.sunrise_sunset_none);
		}
		
		// Solar noon is formatted even when there is no sunrise or sunset.
		String solarnoon = mUtil.formatTime(0.f, ss[1], mPrefTimeFormat);
		
		String dateTitle = "   " + mUtil.formatDate(mCurrentDate, mPrefDateFormat, true);
		
		// Showing the fragment can throw IllegalStateException, for example after the activity has
		// saved its state; the request is then logged and dropped.
		try {
			FragmentManager fm = getSupportFragmentManager();
			mSunTimesDialog.setSunTimes(sunrise, solarnoon, sunset, dateTitle);
			mSunTimesDialog.show(fm, "fragment_sun_times");
		} catch (IllegalStateException e) {
			Log.e(TAG, "showSunTimes() dialog fragment got an IllegalStateException");
		}
	}

	private void showSolarIndices() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			mSolarIndexDialog.show(fm, "fragment_solar_index");
		} catch (IllegalStateException e) {
			Log.e(TAG, "showSolarIndices() dialog fragment got an IllegalStateException");
		}
	}
	
	/**
	 * The only caller here passes true, which shows the dialog with the grid included only when
	 * the show-grid preference is on. The toast branch builds the same data as labelled lines.
	 */
	private void showLocationDetail(boolean isDialog) {
		StringBuilder s = new StringBuilder();
		String latitude = mUtil.formatLatitude(mCurrentLocation.latitude, true, true);
		String longitude = mUtil.formatLongitude(mCurrentLocation.longitude, true, true);
		String grid = mCurrentLocation.grid;
		
		if (isDialog) {
			if (mMyLocationDialog == null) {
				mMyLocationDialog = new MyLocationDialog();
			}
			try {
				FragmentManager fm = getSupportFragmentManager();
				mMyLocationDialog.setMyLocation(latitude, longitude, (mPrefShowGrid ? grid : null));
				mMyLocationDialog.show(fm, "fragment_my_location");
			} catch (IllegalStateException e) {
				Log.e(TAG, "showLocationDetail() dialog fragment got an IllegalStateException");
			}
		} else {
			s.append(getString(R.string.latitude_label));
			s.append(" ");
			s.append(latitude);
			s.append("\n");
			s.append(getString(R.string.longitude_label));
			s.append(" ");
			s.append(longitude);
			
			if (mPrefShowGrid) {
				s.append("\n");
				s.append(getString(R.string.grid_label));
				s.append(" ");
				s.append(grid);
			}
			Toast.makeText(this, s.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fills the dialog with the manual values, the formatted automatic values and the current
	 * mode, so either can be chosen there.
	 */
	private void showLocationSet() {
		mLocationSetDialog.setManualLocation(mPrefLocationLatitude, mPrefLocationLongitude, mPrefManualGrid);
		mLocationSetDialog.setAutoLocation(mUtil.formatLatitude(mPrefAutoLatitude, true, true), mUtil.formatLongitude(mPrefAutoLongitude, true, true), mPrefAutoGrid);
		mLocationSetDialog.setPrefs(mPrefManualLocation, mPrefShowGrid);
		try {
			FragmentManager fm = getSupportFragmentManager();
			mLocationSetDialog.show(fm, "fragment_location_set");
		} catch (IllegalStateException e) {
			Log.e(TAG, "showLocationSet() dialog fragment got an IllegalStateException");
		}
	}
	
	/**
	 * Shows once until preferences are cleared, because the flag is stored right after the dialog
	 * is shown.
	 */
	private void checkOldAndroidWarning() {
		boolean oldAndroidWarning = mPrefs.getBoolean(getString(R.string.pref_oldandroid_warning), false);
		if (! oldAndroidWarning) {
			OldAndroidDialog oad = new OldAndroidDialog();
			FragmentManager fm = getSupportFragmentManager();
			oad.show(fm, "fragment_oldandroid_warning");
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean(getString(R.string.pref_oldandroid_warning), true);
		    ed.commit();
		}
	}

	/**
	 * Time and date formats are list preferences stored as strings, hence getStringPrefAsInt;
	 * SettingsPreferences parses the manual coordinates the same way.
	 */
	private void loadUserSettings() {
		mPrefTimeFormat = getStringPrefAsInt(getString(R.string.pref_time_format), PREF_TIME_FORMAT_DEFAULT);
		mPrefDateFormat = getStringPrefAsInt(getString(R.string.pref_date_format), PREF_DATE_FORMAT_DEFAULT);
		mPrefScreenHold = mPrefs.getBoolean(getString(R.string.pref_screen_hold), PREF_SCREEN_HOLD_DEFAULT);
		mPrefManualLocation = mPrefs.getBoolean(getString(R.string.pref_manual_location), Main.PREF_MANUAL_LOCATION_DEFAULT);
		mPrefLocationLatitude = SettingsPreferences.getStringPrefAsFloat(mPrefs, getString(R.string.pref_manual_latitude), PREF_LATITUDE_DEFAULT);
		mPrefLocationLongitude = SettingsPreferences.getStringPrefAsFloat(mPrefs, getString(R.string.pref_manual_longitude), PREF_LONGITUDE_DEFAULT);
		mPrefManualGrid = mPrefs.getString(getString(R.string.pref_manual_grid), "JJ09");
		mPrefShowGrid = mPrefs.getBoolean(getString(R.string.pref_show_grid), PREF_SHOW_GRID_DEFAULT);
		mPrefHighResMap = mPrefs.getBoolean(getString(R.string.pref_highres_map), PREF_HIGHRES_MAP_DEFAULT);
	}
	
	/**
	 * A time of 0 means no fix has been stored, which updateCurrentLocation treats as no automatic
	 * location.
	 */
	private void loadAutoLocation() {
		mPrefAutoLatitude = mPrefs.getFloat(getString(R.string.pref_auto_location_latitude), 0.f);
		mPrefAutoLongitude = mPrefs.getFloat(getString(R.string.pref_auto_location_longitude), 0.f);
		mPrefAutoGrid = mPrefs.getString(getString(R.string.pref_auto_location_grid), "");
		mPrefAutoLocationTime = mPrefs.getLong(getString(R.string.pref_auto_location_time), 0);
	}
	
	/**
	 * Coordinates are stored as floats, so the doubles come back with less precision on reload.
	 * Returns the result of commit, which the caller here ignores.
	 */
	private boolean storeAutoLocation() {
	    SharedPreferences.Editor ed = mPrefs.edit();
	    ed.putFloat(getString(R.string.pref_auto_location_latitude), (float)mPrefAutoLatitude);
	    ed.putFloat(getString(R.string.pref_auto_location_longitude), (float)mPrefAutoLongitude);
	    ed.putLong(getString(R.string.pref_auto_location_time), mPrefAutoLocationTime);
	    ed.putString(getString(R.string.pref_auto_location_grid), mPrefAutoGrid);
	    return ed.commit();
	}
	
	/**
	 * Read at creation and after the layers screen returns. Map and shadow choices are list
	 * preferences stored as strings.
	 */
	private void loadLayerSettings() {
		mLayerSun = mPrefs.getBoolean(getString(R.string.layer_sun), IconLayerView.SUN_DEFAULT);
		mLayerMap = getStringPrefAsInt(getString(R.string.layer_map), MapView.MAP_DEFAULT);
		mLayerShadowMap = getStringPrefAsInt(getString(R.string.layer_shadow_map), ShadowView.SHADOW_MAP_DEFAULT);
		mLayerShadowTwilight = getStringPrefAsInt(getString(R.string.layer_shadow_twilight), ShadowView.TWILIGHT_DEFAULT);
		mLayerTropics = mPrefs.getBoolean(getString(R.string.layer_tropics), PREF_LAYER_TROPICS_DEFAULT);
		mLayerBearings = mPrefs.getBoolean(getString(R.string.layer_bearings), PREF_LAYER_BEARINGS_DEFAULT);
		mLayerMyLocation = mPrefs.getBoolean(getString(R.string.layer_my_location), PREF_LAYER_MYLOCATION_DEFAULT);
	}
	
	/**
	 * An empty or non-numeric string yields defValue. For example, "2" gives 2, while "" or "x"
	 * gives the default.
	 */
	public int getStringPrefAsInt(String key, int defValue) {
		int prefValue = defValue;
		String prefString = mPrefs.getString(key, "");
		if (! TextUtils.isEmpty(prefString)) {
			try {
				prefValue = Integer.parseInt(prefString);
			} catch (Exception e) {
				//just use default value
			}
		}
		return prefValue;
	}
	
}
