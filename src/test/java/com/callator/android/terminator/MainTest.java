/*
 * Drives the Main activity under Robolectric with native graphics. Each test starts the screen,
 * feeds it touches, clicks, preference changes or location readings, then reads Main's fields,
 * drawn shadow pixels, dialogs and saved preferences. Most helpers end with draw, which idles the
 * main looper and renders the decor view, so posted work and drawing code have run before anything
 * is checked. Tests write preferences before start so that the new activity sees them, and tests
 * that sleep depend on Main's timer and press-time constants.
 */
package com.callator.android.terminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs, each through Main as the app joins it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	/**
	 * setup() takes the activity through create, start, resume and becoming visible. The extra
	 * draw gives it a laid-out, rendered first frame, which the icon centres and shadow pixels
	 * read by tests depend on.
	 */
	static Main start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		draw(main);
		return main;
	}

	static SharedPreferences prefs() {
		// Robolectric gives each test a fresh application, so values written here do not carry
		// over between tests.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores a manual location for the next start. */
	static void manualLocation(String latitude, String longitude, String grid) {
		// commit() writes synchronously, so the values are stored before start() creates the
		// activity.
		prefs().edit().putBoolean("pref_manual_location", true).putString("pref_manual_latitude", latitude)
				.putString("pref_manual_longitude", longitude).putString("pref_manual_grid", grid).commit();
	}

	/** Runs what is queued and draws the window, as a device's frame does. */
	static void draw(Main main) {
		// Idling runs every runnable already due on the main looper, such as posted UI updates,
		// before the frame is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View window = main.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so this needs a window that has
		// already been laid out, as it is after setup().
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Waits past the update timer's next tick and runs it. */
	static void tick(Main main) throws InterruptedException {
		// The extra 300 ms is a margin so that the timer has fired; draw() then idles the looper
		// to run anything it posted.
		Thread.sleep(Main.UPDATE_TIMER_INTERVAL + 300);
		draw(main);
	}

	/**
	 * Clicks a button, sets preferences (key, value, ...) on the screen that it opens, and returns
	 * from that screen, as Main hears it.
	 */
	static void returnFrom(Main main, View button, String... keysAndValues) throws Exception {
		// The click must start an activity for result; otherwise getNextStartedActivityForResult
		// returns null and the next line throws.
		button.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The screen class is read from the intent's component, so any PreferenceActivity that
		// Main starts can be driven the same way.
		Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(screenClass, intent).setup().get();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys and values come in pairs. An odd count overruns the array, and a key that is
			// not a ListPreference or CheckBoxPreference on that screen ends in a cast or
			// null-pointer exception.
			Preference preference = screen.findPreference(keysAndValues[i]);
			// Setting the value through the Preference persists it to SharedPreferences, as the
			// user's choice on the screen would.
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(keysAndValues[i + 1]);
			} else {
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(keysAndValues[i + 1]));
			}
		}
		// Handing back the same intent lets Robolectric match it to the request code Main used, so
		// Main's result handler runs as it does after a real return.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		draw(main);
	}

	/** The viewport's centre as a fraction of the map's width. */
	static double centre(MapView map) {
		int[] vp = map.getViewport();
		// Takes vp[0] as the left edge, vp[2] as the visible width and vp[4] as the full map
		// width; the modulo wraps a viewport that crosses the seam. Example: left 1700, width 400
		// and map 1800 give (1700 + 200) % 1800 = 100, and 100 / 1800 ≈ 0.056.
		return (vp[0] + vp[2] / 2.0) % vp[4] / vp[4];
	}

	static void touch(Main main, int action, int x, int y) {
		// Events go straight to Main.onTouch with the icon layer as the source view, skipping
		// normal dispatch. Their down and event times are both zero, and hold() waits in real time
		// between events.
		main.onTouch(main.mIconLayerView, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(Main main, int[] xy) {
		// A tap is a down and an up at the same point with no move between them, followed by a
		// frame.
		touch(main, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		touch(main, MotionEvent.ACTION_UP, xy[0], xy[1]);
		draw(main);
	}

	/** Holds a point past the long-press time. */
	static void hold(Main main, int[] xy) throws InterruptedException {
		// The move at the same point comes after the wait, so Main sees zero travel once the
		// long-press time has passed; the up then ends the gesture.
		touch(main, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		Thread.sleep(Main.LONG_PRESS_TIME + 100);
		touch(main, MotionEvent.ACTION_MOVE, xy[0], xy[1]);
		touch(main, MotionEvent.ACTION_UP, xy[0], xy[1]);
		draw(main);
	}

	static void drag(Main main, int[] from, int dx) {
		// A single move of dx pixels with no vertical travel, then the release at the moved point.
		touch(main, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(main, MotionEvent.ACTION_MOVE, from[0] + dx, from[1]);
		touch(main, MotionEvent.ACTION_UP, from[0] + dx, from[1]);
		draw(main);
	}

	/** A point of the map, on no icon, where the shadow gives pixelType. */
	static int[] find(Main main, int pixelType) {
		// Scans a 4-px grid row by row, keeping 4 px clear of each edge. It returns the first
		// point whose shadow pixel matches and that lies on no icon, so touches land on the map
		// and not on the sun or location icon.
		for (int y = 4; y < main.mMapView.getHeight() - 4; y += 4) {
			for (int x = 4; x < main.mMapView.getWidth() - 4; x += 4) {
				int[] xy = { x, y };
				if (main.mShadowView.getPixel(xy) == pixelType && main.mIconLayerView.getPixel(xy) == IconLayerView.PIXEL_NONE) {
					return xy;
				}
			}
		}
		throw new AssertionError("no such point");
	}

	/**
	 * Only the year and the day of the year are compared, so the time of day is ignored.
	 */
	static void assertSameDay(Calendar expected, Calendar actual) {
		assertEquals(expected.get(Calendar.YEAR), actual.get(Calendar.YEAR));
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
	}

	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheMapShadowIconsAndClock() {
		Main main = start();
		int[] sun = main.mIconLayerView.mSunCenter;
		int width = main.mMapView.getWidth(), height = main.mMapView.getHeight();
		// Goes half the map width around, wrapped, and mirrors the row top to bottom: with width
		// 320, height 160 and the sun at (100, 40), this gives (260, 119).
		int[] opposite = { (sun[0] + width / 2) % width, height - 1 - sun[1] };

		assertEquals(ShadowView.PIXEL_DAY, main.mShadowView.getPixel(sun));
		assertEquals(ShadowView.PIXEL_NIGHT, main.mShadowView.getPixel(opposite));
		assertNotNull(main.mIconLayerView.mMyLocationCenter);
		// Expects a three-letter month, the day of the month, a comma and a four-digit year, then
		// a newline and a 24-hour hh:mm.
		assertTrue(main.mMapClock.getText().toString().matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4}\n\\d{2}:\\d{2}"));
	}

	@Test
	public void theSunStandsInTheMiddleOfTheDayOnItsRow() {
		// a map centred at 10 degrees east
		prefs().edit().putString("layer_map", "3").commit();
		Main main = start();
		// 11 February, when the sun runs 14 minutes behind the clock
		main.setCalendarDate(2026, 42);
		// The redraw puts the shadow and the sun at the new date before their pixels are read.
		draw(main);
		int[] sun = main.mIconLayerView.mSunCenter;
		int width = main.mMapView.getWidth(), east = 0, west = 0;
		// Counts day pixels from the sun eastward and westward along its row, wrapping at the
		// map's edges; adding width before the modulo keeps the westward index non-negative.
		while (main.mShadowView.getPixel(new int[] { (sun[0] + east) % width, sun[1] }) == ShadowView.PIXEL_DAY) {
			east++;
		}
		while (main.mShadowView.getPixel(new int[] { (sun[0] - west + width) % width, sun[1] }) == ShadowView.PIXEL_DAY) {
			west++;
		}
		// The sun must sit in the middle of the lit span on its row, within 2 px.
		assertEquals(east, west, 2);
	}

	@Test
	public void theShadowIsDrawnAfterAPauseAndWhenItWaitedForTheMapsSize() {
		Main main = start();
		// A night point found while the shadow is running; it must still read as night after the
		// pause and a new setDate.
		int[] night = find(main, ShadowView.PIXEL_NIGHT);
		main.mShadowView.pause();
		main.mShadowView.setDate(main.mCurrentDate, main.mAstrometry);
		assertEquals(ShadowView.PIXEL_NIGHT, main.mShadowView.getPixel(night));

		// A second map and shadow set up in the order of a view not yet measured: the date arrives
		// before layout, and the later draw must still use it.
		MapView map = new MapView(main);
		map.setLayers(1, false);
		ShadowView shadow = new ShadowView(main);
		shadow.setMapView(map);
		shadow.setLayers(ShadowView.SHADOW_MAP_LIGHT, ShadowView.TWILIGHT_CIVIL);
		shadow.setDate(main.mCurrentDate, main.mAstrometry);
		map.layout(0, 0, 320, 160);
		shadow.layout(0, 0, 320, 160);
		shadow.draw(new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)));
		// The drawn date must match, so the date given before layout was kept.
		assertSameDay(main.mCurrentDate, shadow.mDrawnDate);
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp")
	public void aTouchOnTheBottomRowOfAWideMapFindsItsShadowPixel() {
		Main main = start();
		// Height minus one is the last row. On this wide 1920x1080 dp screen, a touch there must
		// still resolve to a shadow pixel, which the test takes to mean mShadowPixel is not -1.
		touch(main, MotionEvent.ACTION_DOWN, 0, main.mMapView.getHeight() - 1);
		assertNotEquals(-1, main.mShadowPixel);
	}

	@Test
	public void theTimerRefreshesTheClockAndMovesTheTickerUntilTheClockIsLocked() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// The clock is blanked and the ticker padding read while paused, so the checks after
		// resume show what the restarted timer did.
		controller.pause();
		main.mMapClock.setText("");
		int padding = main.mClockTicker.getPaddingLeft();
		controller.resume();
		// Waits 400 ms in real time for the timer's first run after resume.
		Thread.sleep(400);
		draw(main);
		assertNotEquals("", main.mMapClock.getText().toString());
		// One run moves the ticker's left padding by exactly mClockTickerWidth.
		assertEquals(padding + main.mClockTickerWidth, main.mClockTicker.getPaddingLeft());

		// A date step locks the clock; after one more tick the timer is gone and the ticker has
		// not moved again.
		main.onClickDateSet(main.mDateButtonU);
		tick(main);
		assertNull(main.mUpdateTimer);
		assertEquals(padding + main.mClockTickerWidth, main.mClockTicker.getPaddingLeft());
	}

	@Test
	public void aDragFromDayPansTheMapAndTheIconsFollow() {
		Main main = start();
		int left = main.mMapView.getViewport()[0];
		int sunX = main.mIconLayerView.mSunCenter[0];
		float time = main.mShadowView.getTime();
		// A 40-px drag to the left that starts on day, so it pans and does not change the time.
		drag(main, find(main, ShadowView.PIXEL_DAY), -40);

		// The check takes the view as 320 px wide over an 1800-px map: 40 px of drag moves the
		// viewport 1800 * 40 / 320 = 225 map pixels, wrapping modulo 1800.
		assertEquals((left + 1800 * 40 / 320) % 1800, main.mMapView.getViewport()[0]);
		// Passes when the sun moved 39 to 41 px left: a move of exactly -40 gives floorMod(1, 320)
		// = 1, -41 gives 0 and -39 gives 2, and each divided by 3 is 0.
		assertEquals(0, Math.floorMod(main.mIconLayerView.mSunCenter[0] - sunX + 40 + 1, 320) / 3);
		// The shadow time is unchanged and the clock stays live.
		assertEquals(time, main.mShadowView.getTime(), 0);
		assertFalse(main.mClockLocked);
	}

	@Test
	public void aDragFromNightMovesTheShadowInTimeAndLocksTheClock() {
		// This time format gives the clock the hhmm z form that the last check builds.
		prefs().edit().putString("pref_time_format", "3").commit();
		Main main = start();
		int left = main.mMapView.getViewport()[0];
		float time = main.mShadowView.getTime();
		// A 40-px drag to the right, starting from a night point.
		drag(main, find(main, ShadowView.PIXEL_NIGHT), 40);

		float dragged = main.mShadowView.getTime();
		// Adding 21 modulo 24 is three hours back, so 10.0 becomes 7.0 and 1.5 becomes 22.5; the
		// viewport does not move.
		assertEquals((time + 21) % 24, dragged, 0.01);
		assertEquals(left, main.mMapView.getViewport()[0]);
		assertTrue(main.mClockLocked);
		assertEquals(View.VISIBLE, main.mUnlockClockButton.getVisibility());
		// The status bar is opaque red while locked; unlocking turns it opaque green, as another
		// test checks.
		assertEquals(0xFFFF0000, ((ColorDrawable) main.mClockStatusBar.getBackground()).getColor());
		// Whole hours, then minutes rounded from the fraction: 7.25 gives "0715 z".
		String clock = String.format("%02d%02d z", (int) dragged, Math.round(dragged * 60) % 60);
		assertTrue(main.mMapClock.getText().toString().endsWith(clock));
	}

	@Test
	public void theZoomButtonsShowOnTouchZoomToLevelThreeAndHideAfterRelease() throws Exception {
		Main main = start();
		int[] day = find(main, ShadowView.PIXEL_DAY);
		// Only the down is sent, so the buttons appear while the finger is still on the map.
		touch(main, MotionEvent.ACTION_DOWN, day[0], day[1]);
		assertEquals(View.VISIBLE, main.mZoomInButton.getVisibility());
		assertTrue(main.mZoomInButton.isEnabled());
		// At the starting zoom level, zoom out is disabled and zoom in is enabled.
		assertFalse(main.mZoomOutButton.isEnabled());

		// Four clicks, one more than needed, to show that zoom stops at level 3 and disables zoom
		// in.
		for (int i = 0; i < 4; i++) {
			main.mZoomInButton.performClick();
		}
		assertEquals(3, main.mMapView.getZoom());
		assertFalse(main.mZoomInButton.isEnabled());
		main.mZoomOutButton.performClick();
		assertEquals(2, main.mMapView.getZoom());
		assertTrue(main.mZoomInButton.isEnabled());
		assertTrue(main.mZoomOutButton.isEnabled());

		// After the release the buttons hide once MAP_BUTTONS_HOLD_MS has passed; the extra 300 ms
		// is a margin.
		touch(main, MotionEvent.ACTION_UP, day[0], day[1]);
		Thread.sleep(Main.MAP_BUTTONS_HOLD_MS + 300);
		draw(main);
		assertEquals(View.GONE, main.mZoomInButton.getVisibility());
		assertEquals(View.GONE, main.mZoomOutButton.getVisibility());
	}

	@Test
	public void theDateButtonsStepTheDateLockTheClockAndRedrawShadowAndSun() {
		Main main = start();
		// The clone is stepped alongside each click, so expected carries the same running total as
		// Main's date.
		GregorianCalendar expected = (GregorianCalendar) main.mCurrentDate.clone();
		// Each step is the button, the Calendar field it changes and by how much: DD goes back a
		// month, D back a week, U forward a week and UU forward a month.
		Object[][] steps = { { main.mDateButtonDD, Calendar.MONTH, -1 }, { main.mDateButtonD, Calendar.DAY_OF_YEAR, -7 },
				{ main.mDateButtonU, Calendar.DAY_OF_YEAR, 7 }, { main.mDateButtonUU, Calendar.MONTH, 1 } };
		for (Object[] step : steps) {
			int sunY = main.mIconLayerView.mSunCenter[1];
			((View) step[0]).performClick();
			draw(main);
			expected.add((Integer) step[1], (Integer) step[2]);

			assertSameDay(expected, main.mCurrentDate);
			assertSameDay(expected, main.mShadowView.mDrawnDate);
			assertTrue(main.mClockLocked);
			// Only month steps are required to move the sun's row.
			if ((Integer) step[1] == Calendar.MONTH) {
				assertNotEquals(sunY, main.mIconLayerView.mSunCenter[1]);
			}
		}
	}

	@Test
	public void theCalendarAppliesAPickedDateOnCloseAndClampsTheYear() {
		Main main = start();
		// Each pick is year, month, day and the year expected after closing. 1990 lies below the
		// range and lands on 2000 with the same month and day.
		int[][] picks = { { 2030, Calendar.JUNE, 15, 2030 }, { 1990, Calendar.JANUARY, 10, 2000 } };
		for (int[] pick : picks) {
			main.mCalendarButton.performClick();
			draw(main);
			DatePickerDialog picker = (DatePickerDialog) main.mDateSetDialog.getDialog();
			picker.updateDate(pick[0], pick[1], pick[2]);
			// The positive button closes the picker and applies the date.
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			draw(main);

			assertSameDay(new GregorianCalendar(pick[3], pick[1], pick[2]), main.mCurrentDate);
			assertTrue(main.mClockLocked);
		}
		// Only the latest toast is read, and it comes from the clamped pick.
		assertEquals(main.getString(R.string.toast_date_range_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlockingTheClockReturnsToTheLiveTimeAndRestartsTheTimer() {
		Main main = start();
		// Today's date, read before the month step, for comparison after unlocking.
		GregorianCalendar today = new GregorianCalendar();
		main.mDateButtonUU.performClick();
		// The timer held right after the click, before any tick.
		Timer locked = main.mUpdateTimer;
		main.mUnlockClockButton.performClick();
		draw(main);

		assertSameDay(today, main.mCurrentDate);
		assertFalse(main.mClockLocked);
		assertEquals(View.INVISIBLE, main.mUnlockClockButton.getVisibility());
		assertEquals(0xFF00FF00, ((ColorDrawable) main.mClockStatusBar.getBackground()).getColor());
		assertNotNull(main.mUpdateTimer);
		assertNotSame(locked, main.mUpdateTimer);
		// Timer.schedule throws IllegalStateException once a Timer is cancelled, so this shows
		// that unlocking cancelled the old timer and did not leave it running.
		assertThrows(IllegalStateException.class, () -> locked.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	/** Taps the sun on 20 March 2026 (or 21 December) in UTC and returns the sun times dialog. */
	static AlertDialog tapTheSun(int dayOfYear) {
		// The default zone is UTC only while the screen is started and tapped. It is restored in
		// finally so later tests keep their own zone.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Main main = start();
			main.setCalendarDate(2026, dayOfYear);
			draw(main);
			tap(main, main.mIconLayerView.mSunCenter);
			return (AlertDialog) main.mSunTimesDialog.getDialog();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void tappingTheSunShowsSunriseNoonAndSunset() {
		manualLocation("50", "10", "JO50");
		AlertDialog dialog = tapTheSun(79);
		// Rise and set lie 6 h 05 min either side of noon: 11:27 minus 6:05 is 05:22, and 11:27
		// plus 6:05 is 17:32. Noon is 720 - 40 - EoT minutes, with EoT near -7.5, which gives
		// about 687.5 minutes.
		assertEquals("05:22", text(dialog, R.id.sunrise));
		assertEquals("11:27", text(dialog, R.id.solarnoon));
		assertEquals("17:32", text(dialog, R.id.sunset));
	}

	@Test
	public void tappingTheSunInPolarNightShowsNoSunriseOrSunset() {
		manualLocation("80", "10", "JQ50");
		AlertDialog dialog = tapTheSun(355);
		// At latitude 80 on day 355 the sun does not rise, and the dialog shows the word none for
		// both times.
		assertEquals("none", text(dialog, R.id.sunrise));
		assertEquals("none", text(dialog, R.id.sunset));
	}

	@Test
	public void tappingYourLocationShowsItsCoordinatesAndTheGridOnlyWithShowGrid() throws Exception {
		manualLocation("50", "10", "JO50");
		Main main = start();
		tap(main, main.mIconLayerView.mMyLocationCenter);
		AlertDialog dialog = (AlertDialog) main.mMyLocationDialog.getDialog();
		// Degrees, minutes, seconds and the hemisphere letter, with two spaces before the letter.
		assertEquals("50\u00b0 0' 0\"  N", text(dialog, R.id.latitude));
		assertEquals("10\u00b0 0' 0\"  E", text(dialog, R.id.longitude));
		// Without pref_show_grid, the grid row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.grid_row).getVisibility());
		dialog.dismiss();

		// Turns pref_show_grid on through the settings screen, as a user would.
		returnFrom(main, main.mSettingsButton, "pref_show_grid", "true");
		Thread.sleep(Main.SHORT_PRESS_TIME);
		tap(main, main.mIconLayerView.mMyLocationCenter);
		dialog = (AlertDialog) main.mMyLocationDialog.getDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.grid_row).getVisibility());
		assertEquals("JO50", text(dialog, R.id.grid));
	}

	@Test
	public void theLocationDialogFillsFieldsAndRefusesAnInvalidLatitude() throws Exception {
		prefs().edit().putBoolean("pref_show_grid", true).commit();
		Main main = start();
		// A long press on your location opens the location dialog.
		hold(main, main.mIconLayerView.mMyLocationCenter);
		LocationSetDialog dialog = main.mLocationSetDialog;

		// Typing a grid fills in latitude and longitude: JN58td gives 48.1458 and 11.625.
		dialog.mManualGridView.setText("JN58td");
		assertEquals(48.1458, Float.parseFloat(dialog.mManualLatitudeView.getText().toString()), 1e-4);
		assertEquals(11.625, Float.parseFloat(dialog.mManualLongitudeView.getText().toString()), 1e-4);

		// 95 is outside the latitude range of -90 to 90, so the row turns the invalid color.
		dialog.mManualLatitudeView.setText("95");
		assertEquals(LocationSetDialog.COLOR_MANUAL_LOCATION_INVALID, ((ColorDrawable) dialog.mManualLatitudeRow.getBackground()).getColor());
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		draw(main);
		// OK with an invalid latitude shows an error toast, saves nothing and keeps the dialog
		// open.
		assertEquals(main.getString(R.string.toast_manual_location_error), ShadowToast.getTextOfLatestToast());
		assertFalse(main.mPrefs.contains("pref_manual_latitude"));
		assertTrue(dialog.getDialog().isShowing());

		// A new grid overwrites the bad latitude and turns the row valid again.
		dialog.mManualGridView.setText("JN58sm");
		assertEquals(LocationSetDialog.COLOR_MANUAL_LOCATION_VALID, ((ColorDrawable) dialog.mManualLatitudeRow.getBackground()).getColor());
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		draw(main);
		assertEquals(48.5208, Float.parseFloat(main.mPrefs.getString("pref_manual_latitude", null)), 1e-4);
		// After a valid OK the dialog is dismissed, so getDialog() returns null.
		assertNull(dialog.getDialog());
	}

	@Test
	public void settingAManualLocationSavesItAndMovesTheLocationIcon() throws Exception {
		prefs().edit().putBoolean("pref_show_grid", true).commit();
		Main main = start();
		int[] icon = main.mIconLayerView.mMyLocationCenter;
		hold(main, icon);
		LocationSetDialog dialog = main.mLocationSetDialog;
		// Selects manual mode before typing.
		dialog.mManualSelectButton.performClick();
		// A three-letter grid is typed, then explicit coordinates. The saved grid JN58sm comes
		// from 48.51 and 11.51, not from the typed JN5.
		dialog.mManualGridView.setText("JN5");
		dialog.mManualLatitudeView.setText("48.51");
		dialog.mManualLongitudeView.setText("11.51");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		draw(main);

		assertTrue(main.mPrefs.getBoolean("pref_manual_location", false));
		assertEquals("48.51", main.mPrefs.getString("pref_manual_latitude", null));
		assertEquals("JN58sm", main.mPrefs.getString("pref_manual_grid", null));
		assertEquals(48.51, main.mCurrentLocation.latitude, 1e-4);
		assertEquals(11.51, main.mCurrentLocation.longitude, 1e-4);
		// A new latitude must move the icon to another row.
		assertNotEquals(icon[1], main.mIconLayerView.mMyLocationCenter[1]);
	}

	@Test
	public void helpShowsTheHelpText() {
		Main main = start();
		main.findViewById(R.id.btn_help).performClick();
		draw(main);
		assertEquals(main.getString(R.string.dialog_help_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void returningFromSettingsAppliesTheUtcTimeFormat() throws Exception {
		Main main = start();
		// A date step locks the clock first, and the new format must still apply to the locked
		// time.
		main.mDateButtonU.performClick();
		returnFrom(main, main.mSettingsButton, "pref_time_format", "3");
		// (?s) lets .* cross the newline; the second line must be four digits followed by " z".
		assertTrue(main.mMapClock.getText().toString().matches("(?s).*\\n\\d{4} z"));
	}

	@Test
	public void clearingScreenHoldInSettingsReleasesTheScreenOnReturn() {
		// Screen hold is on at start. It is cleared while the settings screen is in front, and the
		// result arrives between restart and resume.
		prefs().edit().putBoolean("pref_screen_hold", true).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		main.mSettingsButton.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Stop and restart happen as when another activity covers this one, so the result is
		// delivered in that same order.
		controller.pause().stop();
		prefs().edit().putBoolean("pref_screen_hold", false).commit();
		controller.restart();
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		controller.resume();
		// FLAG_KEEP_SCREEN_ON must be cleared from the window.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void returningFromLayersAppliesANewMapAndShadow() throws Exception {
		Main main = start();
		// Both layers are set to 3 on the layers screen.
		returnFrom(main, main.mLayersButton, "layer_map", "3", "layer_shadow_map", "3");

		// The political map resource, decoded as RGB_565, gives the reference pixel for the loaded
		// map.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap political = BitmapFactory.decodeResource(main.getResources(), R.drawable.map_political_1800, options);
		assertEquals(political.getPixel(0, 0), main.mMapView.mMap.getPixel(0, 0));
		int darkest = 0;
		Bitmap shadow = main.mShadowView.mShadowBitmap;
		// Sampling every fourth pixel, the darkest alpha in the shadow bitmap must be 208.
		for (int x = 0; x < shadow.getWidth(); x += 4) {
			for (int y = 0; y < shadow.getHeight(); y += 4) {
				darkest = Math.max(darkest, Color.alpha(shadow.getPixel(x, y)));
			}
		}
		assertEquals(208, darkest);
	}

	@Test
	public void passiveFixesAreSavedAndBecomeTheCurrentLocation() {
		// Permission and a last known passive location are in place before setup; the checks right
		// after setup show that the activity saved and used this location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(48.2, 16.4));
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		assertEquals(48.2f, main.mPrefs.getFloat("pref_auto_location_latitude", 0), 1e-4);
		assertEquals(16.4, main.mCurrentLocation.longitude, 1e-4);

		// A later location delivered to registered listeners replaces both the saved and the
		// current location.
		shadowOf(locations).simulateLocation(fix(-33.9, 151.2));
		draw(main);
		assertEquals(151.2f, main.mPrefs.getFloat("pref_auto_location_longitude", 0), 1e-4);
		assertEquals(-33.9, main.mCurrentLocation.latitude, 1e-4);
		int height = main.mMapView.getHeight();
		// Latitude -33.9 lies (90 + 33.9) / 180 of the way down the map: on a 160-px map that is
		// about 110.1 px, within 4 px.
		assertEquals((90 + 33.9) / 180 * height, main.mIconLayerView.mMyLocationCenter[1], 4);

		controller.pause().stop().destroy();
		// Destroying the activity must leave no location listener registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Recreates the screen, as a rotation does for the app's target SDK (the state is saved before
	 * onStop), and draws the new one.
	 */
	static ActivityController<Main> recreate(ActivityController<Main> controller) {
		Bundle state = new Bundle();
		controller.pause().saveInstanceState(state).stop().destroy();
		// The saved Bundle goes to setup(state), so the new activity restores from it, including
		// its shown dialog fragments.
		ActivityController<Main> recreated = Robolectric.buildActivity(Main.class).setup(state);
		draw(recreated.get());
		return recreated;
	}

	static DialogFragment shown(Main main, String tag) {
		// Finds a dialog fragment by the tag it was shown with; findFragmentByTag returns null if
		// there is none.
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void openDialogsComeBackWithWhatTheyShowedWhenTheScreenIsRecreated() throws Exception {
		manualLocation("50", "10", "JO50");
		prefs().edit().putBoolean("pref_show_grid", true).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		draw(main);
		// Each dialog is opened, the screen recreated, the restored fragment found by tag and its
		// content checked before it is dismissed.
		tap(main, main.mIconLayerView.mSunCenter);
		String noon = text((AlertDialog) main.mSunTimesDialog.getDialog(), R.id.solarnoon);
		controller = recreate(controller);
		main = controller.get();
		DialogFragment dialog = shown(main, "fragment_sun_times");
		assertEquals(noon, text((AlertDialog) dialog.getDialog(), R.id.solarnoon));
		dialog.dismiss();

		tap(main, main.mIconLayerView.mMyLocationCenter);
		controller = recreate(controller);
		main = controller.get();
		dialog = shown(main, "fragment_my_location");
		assertEquals("50\u00b0 0' 0\"  N", text((AlertDialog) dialog.getDialog(), R.id.latitude));
		assertEquals("JO50", text((AlertDialog) dialog.getDialog(), R.id.grid));
		dialog.dismiss();

		main.mCalendarButton.performClick();
		controller = recreate(controller);
		main = controller.get();
		dialog = shown(main, "fragment_date_set");
		assertEquals(main.mCurrentDate.get(Calendar.YEAR), ((DatePickerDialog) dialog.getDialog()).getDatePicker().getYear());
		dialog.dismiss();

		hold(main, main.mIconLayerView.mMyLocationCenter);
		main.mLocationSetDialog.mManualLatitudeView.setText("48.51");
		// The grid text is read before recreation, and the restored dialog must show the same
		// text.
		String grid = main.mLocationSetDialog.mManualGridView.getText().toString();
		controller = recreate(controller);
		main = controller.get();
		LocationSetDialog location = (LocationSetDialog) shown(main, "fragment_location_set");
		assertEquals("48.51", location.mManualLatitudeView.getText().toString());
		assertEquals(grid, location.mManualGridView.getText().toString());
		((AlertDialog) location.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		draw(main);
		// OK on the restored dialog still saves the latitude typed before recreation.
		assertEquals("48.51", main.mPrefs.getString("pref_manual_latitude", null));
	}

	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void turningTheHighResMapOffReloadsTheMapAndStopsZoomAtLevelTwo() throws Exception {
		Main main = start();
		// The full map width while the high-res map is on.
		int highResWidth = main.mMapView.getViewport()[4];
		returnFrom(main, main.mSettingsButton, "pref_highres_map", "false");

		// Turning it off halves the full width, from 1800 to 900.
		assertEquals(highResWidth / 2, main.mMapView.getViewport()[4]);
		for (int i = 0; i < 3; i++) {
			// Three zoom-in calls, but the low-res map stops at level 2 and disables zoom in.
			main.onClickZoomIn(null);
		}
		assertEquals(2, main.mMapView.getZoom());
		assertFalse(main.mZoomInButton.isEnabled());
	}

	@Test
	public void switchingToTheHighResMapKeepsTheCentreOfAZoomedView() throws Exception {
		prefs().edit().putBoolean("pref_highres_map", false).commit();
		manualLocation("10", "10", "JK50");
		Main main = start();
		main.onClickZoomIn(null);
		// Shifts by half the view width, which moves the centre into the eastern half.
		main.mMapView.shift(main.mMapView.getWidth() / 2, 0);
		double eastern = centre(main.mMapView);
		assertTrue(eastern > 0.5);

		returnFrom(main, main.mSettingsButton, "pref_highres_map", "true");
		assertEquals(1800, main.mMapView.getViewport()[4]);
		// After reloading at 1800 px the centre stays within 0.002 of the width, which is 3.6 px.
		assertEquals(eastern, centre(main.mMapView), 0.002);
	}

	@Test
	public void getStringPrefAsIntFallsBackToTheDefault() {
		Main main = start();
		prefs().edit().putString("a", "3").putString("b", "3.5").putString("c", "").commit();
		// "3" parses, while "3.5", an empty string and a missing key all give the default 9.
		assertEquals(3, main.getStringPrefAsInt("a", 9));
		assertEquals(9, main.getStringPrefAsInt("b", 9));
		assertEquals(9, main.getStringPrefAsInt("c", 9));
		assertEquals(9, main.getStringPrefAsInt("missing", 9));
	}
}
