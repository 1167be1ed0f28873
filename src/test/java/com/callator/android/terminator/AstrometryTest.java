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
}
