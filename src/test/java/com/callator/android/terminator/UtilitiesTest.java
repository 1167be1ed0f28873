/*
 * Checks the Utilities conversions under Robolectric: grid squares to latitude and longitude and
 * back, grid casing, and date, time and coordinate text. Each test compares fixed inputs against
 * expected strings or arrays, and float results get a tolerance only where a value is rounded.
 */
package com.callator.android.terminator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Utilities on the
	 * Robolectric application.
	 */
	Utilities mUtil = new Utilities(RuntimeEnvironment.getApplication());

	@Test
	public void gridsConvertToLatitudeAndLongitudeAndBack() {
		assertArrayEquals(new float[] { 48, 10 }, mUtil.gridToLatLong("JN58", false), 0);
		// With true the result moves from the square's corner to its centre: 48 + 0.5 and 10 + 1
		// give 48.5 and 11.
		assertArrayEquals(new float[] { 48.5f, 11 }, mUtil.gridToLatLong("jn58", true), 0);
		assertArrayEquals(new float[] { 48.1458f, 11.625f }, mUtil.gridToLatLong("JN58td", true), 1e-4f);
		assertArrayEquals(new float[] { -33.5f, 151 }, mUtil.gridToLatLong("QF56", true), 0);

		assertEquals("JN58td", mUtil.latLongToGrid(48.1458, 11.625, true));
		assertEquals("JN58", mUtil.latLongToGrid(48.1458, 11.625, false));
		assertEquals("QF56", mUtil.latLongToGrid(-33.9, 151.2, false));
		// A latitude outside -90..90 gives an empty grid.
		assertEquals("", mUtil.latLongToGrid(91, 0, false));
	}

	@Test
	public void invalidGridsGiveZero() {
		// Each malformed grid (null, too short, a letter out of range, a letter where a digit
		// belongs, a bad subsquare) falls back to 0, 0.
		float[] zero = { 0, 0 };
		assertArrayEquals(zero, mUtil.gridToLatLong(null, true), 0);
		assertArrayEquals(zero, mUtil.gridToLatLong("JN5", true), 0);
		assertArrayEquals(zero, mUtil.gridToLatLong("SN58", true), 0);
		assertArrayEquals(zero, mUtil.gridToLatLong("JNA8", true), 0);
		assertArrayEquals(zero, mUtil.gridToLatLong("JN58zz", true), 0);
	}

	@Test
	public void prettyGridCapitalisesTheFieldAndLowersTheSubsquare() {
		assertEquals("JN58td", mUtil.prettyGrid("jn58TD"));
		assertEquals("JN58", mUtil.prettyGrid("jn58t"));
		assertEquals("", mUtil.prettyGrid("jn5"));
	}

	@Test
	public void datesAndTimesFollowTheChosenFormat() {
		// GregorianCalendar counts months from zero, so 2 is March.
		GregorianCalendar date = new GregorianCalendar(2026, 2, 5);
		assertEquals("Mar 5, 2026", mUtil.formatDate(date, Main.PREF_DATE_FORMAT_MMMDDYYYY, true));
		assertEquals("03/05/26", mUtil.formatDate(date, Main.PREF_DATE_FORMAT_MMDDYY, true));
		assertEquals("05 Mar 2026", mUtil.formatDate(date, Main.PREF_DATE_FORMAT_DDMMMYYYY, true));
		assertEquals("05 Mar", mUtil.formatDate(date, Main.PREF_DATE_FORMAT_DDMMMYYYY, false));

		assertEquals("1:30 pm", mUtil.formatTime(13.5f, 0, Main.PREF_TIME_FORMAT_12_HOUR));
		assertEquals("12:05 am", mUtil.formatTime(0, 5, Main.PREF_TIME_FORMAT_12_HOUR));
		assertEquals("12:00 pm", mUtil.formatTime(12, 0, Main.PREF_TIME_FORMAT_12_HOUR));
		assertEquals("02:15", mUtil.formatTime(1.5f, 45, Main.PREF_TIME_FORMAT_24_HOUR));
		// The minutes carry into hours: 1500 minutes is 25 hours, which wraps to 0100.
		assertEquals("0100 z", mUtil.formatTime(0, 1500, Main.PREF_TIME_FORMAT_UTC));
	}

	@Test
	public void coordinatesTakeTheirSignAsADirection() {
		assertEquals("33\u00b0 30' 0\"  S", mUtil.formatLatitude(-33.5, true, true));
		assertEquals("48\u00b0 15' 0\"  N", mUtil.formatLatitude(48.25, true, true));
		assertEquals("151\u00b0 15'  W", mUtil.formatLongitude(-151.25, true, false));
		// With minutes off, 11.6 rounds to 12 degrees.
		assertEquals("12\u00b0  E", mUtil.formatLongitude(11.6, false, false));
		// Zero takes no direction letter.
		assertEquals("0\u00b0 0' 0\"  ", mUtil.formatLatitude(0, true, true));
		assertEquals("", mUtil.formatLatitude(-90.5, true, true));
		assertEquals("", mUtil.formatLongitude(180.5, true, true));
	}
}
