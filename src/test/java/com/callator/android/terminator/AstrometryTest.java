/*
 * Checks Astrometry's sun times, which come back as minutes of the UTC day in the order rise,
 * noon, set. Repeating a date gives the same result, noon follows longitude and the equation of
 * time, and polar night or years outside 2000 to 2099 give zeros.
 */
package com.callator.android.terminator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AstrometryTest {

	@Test
	public void aComputationDoesNotDependOnThePreviousOne() {
		Astrometry astrometry = new Astrometry(2026, 79, 50, 170);
		int[] first = astrometry.sunriseSunset(-0.83);
		double declination = astrometry.getSunDeclination();

		astrometry.setCalendar(2026, 79);
		assertArrayEquals(first, astrometry.sunriseSunset(-0.83));
		assertEquals(declination, astrometry.getSunDeclination(), 0);
	}

	@Test
	public void noonInUtcIsMiddayLessFourMinutesADegreeEastAndTheEquationOfTimeBetweenRiseAndSet() {
		Astrometry astrometry = new Astrometry(2026, 79, 50, 10);
		int[] times = astrometry.sunriseSunset(-0.83);
		// 720 minutes is midday and each degree east makes noon 4 minutes earlier: for longitude
		// 10, noon is 680 minus the equation of time, rounded.
		assertEquals(Math.round(720 - 4 * 10 - astrometry.getEotMinutes()), times[1]);
		assertEquals(727.5, 720 - astrometry.getEotMinutes(), 1);
		assertEquals(times[1] - times[0], times[2] - times[1], 1);
	}

	@Test
	public void polarNightAndYearsOutside2000To2099GiveZeros() {
		assertArrayEquals(new int[] { 0, 0 }, rise(new Astrometry(2026, 355, 80, 10).sunriseSunset(-0.83)));
		assertArrayEquals(new int[3], new Astrometry(1999, 100, 50, 10).sunriseSunset(-0.83));
		assertArrayEquals(new int[3], new Astrometry(2100, 100, 50, 10).sunriseSunset(-0.83));
	}

	static int[] rise(int[] times) {
		return new int[] { times[0], times[2] };
	}
}
