/*
 * Computes the sun's position for one day of a year in the range 2000 to 2099 and a latitude and
 * longitude, and derives sunrise, solar noon and sunset times from it. Each constructor and setter
 * stores its inputs and then calls solarAstrometry, which fills the cached fields in turn: a day
 * number, the mean and true solar values, the declination and the equation of time. The getters
 * and sunriseSunset only read those cached fields, so they reflect the most recent setter call.
 * Location is held in radians, but the public methods take it in degrees.
 */
package com.callator.android.terminator;

import java.util.GregorianCalendar;

public class Astrometry {

	/**
	 * Degrees per radian, about 57.2958.
	 */
	static final double DEGREE_RADIAN = (180.0 / Math.PI);
	static final double KM_DEGREE = 111.12;
	static final double KM_RADIAN = 6366.707019493708;
	static final double W = 0.9856262833675564;

	static final double HORIZON_STANDARD = Math.toRadians(-0.833);
	static final double HORIZON_CIVIL = Math.toRadians(-5.0);
	static final double HORIZON_D_LAYER = Math.toRadians(-10.0);
	static final double HORIZON_E_LAYER = Math.toRadians(-10.0);
	static final double HORIZON_F2_LAYER = Math.toRadians(-10.0);
	static final double HORIZON_ASTRONOMICAL = Math.toRadians(-15.0);

	/**
	 * Held in radians. The default constructor leaves both at 0.
	 */
	double mLatitude, mLongitude;
	double mJulianCentury;
	double mTrueLongitude, mTrueAnomaly, mEccentricity;
	double mSunCenter, mSunDeclination,mEotMinutes;
	double mObliqueCorrection,mSunRadiusVector;
	double mMeanLongitude, mMeanAnomaly;
	double mSunApparentLongitude, mRightAscension, mMeanObliqueEcliptic;
	/**
	 * mDate is the 1-based day of the year, as GregorianCalendar.DAY_OF_YEAR gives it.
	 */
	int mYear, mDate;
	double mLongitudeHours, mLongitudeDegrees;
	double mJulianDate;

	/**
	 * The location is assigned before setCalendar because setCalendar runs solarAstrometry, which
	 * reads mLongitude.
	 */
	public Astrometry() {
		mLatitude = 0;
		mLongitude = 0;
		GregorianCalendar c = new GregorianCalendar();
		setCalendar(c);
	}

	public Astrometry(GregorianCalendar gc, double latitude, double longitude) {
		mLatitude = Math.toRadians(latitude);
		mLongitude = Math.toRadians(longitude);
		setCalendar(gc);
	}

	public Astrometry(int year, int date, double latitude, double longitude) {
		mLatitude = Math.toRadians(latitude);
		mLongitude = Math.toRadians(longitude);
		setCalendar(year, date);
	}

	/**
	 * Every cached solar value depends on the longitude, so the whole computation runs again here.
	 */
	public void setLocation(double latitude, double longitude) {
		mLatitude = Math.toRadians(latitude);
		mLongitude = Math.toRadians(longitude);
		solarAstrometry();
	}

	public void setCalendar(GregorianCalendar gc) {
		mYear = gc.get(GregorianCalendar.YEAR);
		mDate = gc.get(GregorianCalendar.DAY_OF_YEAR);
		solarAstrometry();
	}

	public void setCalendar(int year, int date) {
		mYear = year;
		mDate = date;
		solarAstrometry();
	}

	/*
	 * Basic solar astronomy
	 */
	private void solarAstrometry() {

		// j2000Date(int, int) reads mLongitudeHours, so it is set first.
		mLongitudeDegrees = Math.toDegrees(mLongitude);
		// The earth turns 15 degrees per hour, so 30 degrees east gives 2.0 hours.
		mLongitudeHours = mLongitudeDegrees / 15.0;

		mJulianDate = j2000Date(mYear, mDate);
		// A year outside 2000 to 2099 makes j2000Date return 0. The early return then leaves every
		// derived field as it was, or at zero if nothing was computed before.
		if (mJulianDate <= 0)
			return;

		// Julian century
		mJulianCentury = (mJulianDate - 2451545.0) / 36525.0;

		// Mean Longitude, Mean Anomaly of the sun
		mMeanLongitude = 280.46646 + mJulianCentury
				* (36000.76983 + mJulianCentury * 0.0003032);
		// Within the accepted years this value stays positive, so Java's sign-following remainder
		// lands in 0 to 360.
		mMeanLongitude %= 360.0;
		mMeanAnomaly = 357.52911 + mJulianCentury
				* (35999.05029 - 0.0001537 * mJulianCentury);
		mEccentricity = 0.016708634 - mJulianCentury
				* (0.000042037 + 0.0000001267 * mJulianCentury);

		// Sun equation of center, true anomoly, sun radius vector
		mSunCenter = Math.sin(Math.toRadians(mMeanAnomaly))
				* (1.914602 - mJulianCentury * (0.004817 + 0.000014
						* mJulianCentury))
				+ Math.sin(Math.toRadians(2 * mMeanAnomaly))
				* (0.019993 - 0.000101 * mJulianCentury) + Math.sin(Math
				.toRadians(3 * mMeanAnomaly)) * 0.000289;
		mTrueLongitude = mMeanLongitude + mSunCenter;
		// Both true values are the mean values shifted by the equation of center.
		mTrueAnomaly = mMeanAnomaly + mSunCenter;
		// Uses the ellipse relation a(1 - e²) / (1 + e cos ν) with the true anomaly ν.
		mSunRadiusVector = (1.000001018 * (1 - mEccentricity * mEccentricity))
				/ (1 + mEccentricity * Math.cos(Math.toRadians(mTrueAnomaly)));

		// Solar declination
		mSunApparentLongitude = mTrueLongitude
				- 0.00569
				- 0.00478
				* Math.sin(Math.toRadians(125.04 - 1934.136 * mJulianCentury));
		// This is 23° 26′ 21.448″ less a century polynomial in arcseconds, turned into degrees by
		// dividing by 60 twice. At century 0 it gives about 23.4393 degrees.
		mMeanObliqueEcliptic = 23.0
				+ (26.0 + (21.448 - mJulianCentury
						* (46.815 + mJulianCentury
								* (0.00059 - mJulianCentury * 0.001813))) / 60.0)
				/ 60.0;
		mObliqueCorrection = mMeanObliqueEcliptic
				+ 0.00256
				* Math.cos(Math.toRadians(125.04 - 1934.136 * mJulianCentury));
		mRightAscension = Math.toDegrees(Math.atan2(Math.cos(Math
				.toRadians(mSunApparentLongitude)), Math.cos(Math
				.toRadians(mObliqueCorrection))
				* Math.sin(Math.toRadians(mSunApparentLongitude))));
		// asin keeps the result within plus or minus the obliquity, roughly ±23.44 degrees.
		mSunDeclination = Math.toDegrees(Math.asin(Math.sin(Math
				.toRadians(mObliqueCorrection))
				* Math.sin(Math.toRadians(mSunApparentLongitude))));

		// Equation of Time in minutes
		final double tanHalfObliquitySquared = Math.tan(Math.toRadians(mObliqueCorrection / 2))
				* Math.tan(Math.toRadians(mObliqueCorrection / 2));
		// The bracket is in radians. toDegrees turns it into degrees, and the factor 4 turns
		// degrees into minutes, since the earth turns one degree every 4 minutes.
		mEotMinutes = 4.0
				* Math.toDegrees(tanHalfObliquitySquared
						* Math.sin(2 * Math.toRadians(mMeanLongitude)) - 2
						* mEccentricity
						* Math.sin(Math.toRadians(mMeanAnomaly)) + 4
						* mEccentricity
						* tanHalfObliquitySquared
						* Math.sin(Math.toRadians(mMeanAnomaly))
						* Math.cos(2 * Math.toRadians(mMeanLongitude)) - 0.5
						* tanHalfObliquitySquared * tanHalfObliquitySquared
						* Math.sin(4 * Math.toRadians(mMeanLongitude)) - 1.25
						* mEccentricity * mEccentricity
						* Math.sin(2 * Math.toRadians(mMeanAnomaly)));
	}

	public double getSunDeclination() {
		return mSunDeclination;
	}

	public double getEotMinutes() {
		return mEotMinutes;
	}

	/**
	 * Maps a clock hour 0 to 24 onto -π to π, with noon at 0. Hour 18 gives π/2.
	 */
	public double hourAngle(double hour) {
		return Math.toRadians(360.0 * hour / 24.0) - Math.PI;
	}

	/**
	 * Gives sin h = cos H cos δ cos φ + sin δ sin φ. All arguments and the result are in radians.
	 */
	public double elevation(double decl, double ha, double lat) {
		return Math.asin(Math.cos(ha) * Math.cos(decl)
				* Math.cos(lat)
				+ Math.sin(decl) * Math.sin(lat));
	}

	/**
	 * horizon is read in degrees here. Before any computation, or for an unaccepted year, this
	 * returns three zeros.
	 */
	public int[] sunriseSunset(double horizon) {
		int[] times = new int[3];
		if (mJulianDate <= 0)
			return times;

		// At latitude 0, declination 0 and horizon -0.833, this is acos(cos 90.833°) = 90.833°, or
		// about 363 minutes of half-day. In polar day or night the acos argument leaves [-1, 1],
		// giving NaN, and Math.round(NaN) stores 0.
		double sunriseHA = Math.toDegrees(Math.acos(Math.cos(Math
				.toRadians(90 - horizon))
				/ (Math.cos(mLatitude) * Math.cos(Math.toRadians(mSunDeclination))) - Math
						.tan(mLatitude)
				* Math.tan(Math.toRadians(mSunDeclination))));

		// times in UTC minutes: the sun crosses a meridian 4 minutes earlier per degree east
		double solarNoonMinutes = 720.0 - 4.0 * mLongitudeDegrees - mEotMinutes;
		double sunriseMinutes = solarNoonMinutes - 4.0 * sunriseHA;
		double sunsetMinutes = solarNoonMinutes + 4.0 * sunriseHA;

		// There is no wrap to 0 to 1440. At 150°E, noon is near 120 minutes, so sunrise can come
		// out near -243.
		times[0] = (int) Math.round(sunriseMinutes); // rise
		times[1] = (int) Math.round(solarNoonMinutes); // transit
		times[2] = (int) Math.round(sunsetMinutes); // set

		return times;
	}

	public int[] moonriseMoonset(double horizon) {
		int[] times = new int[3];
		if (mJulianDate <= 0)
			return times;

		times[0] = 0;
		times[1] = 0;
		times[2] = 0;

		return times;
	}

	/**
	 * Unlike the other overload, this one takes longitude in degrees. With offset it adds the
	 * calendar's clock time less 12 hours, plus the longitude hours, as a fraction of a day.
	 * Without offset it adds only the longitude hours.
	 */
	public double j2000Date(GregorianCalendar gc, double longitude,
			boolean offset) {
		int year = gc.get(GregorianCalendar.YEAR);

		// Validate range
		if (year < 2000 || year > 2099)
			return 0;

		double date = 2451545.0;

		for (int y = 2000; y < year; y++) {
			// y % 4 alone is a correct leap rule here because the range check excludes 2100. For
			// example, 2001 starts at 2451545 + 366.
			date += (y % 4 == 0) ? 366 : 365;
		}
		double longitudeHours = longitude / 15.0;

		date += (gc.get(GregorianCalendar.DAY_OF_YEAR) - 1);
		if (offset) {
			int hours = gc.get(GregorianCalendar.HOUR_OF_DAY);
			int minutes = gc.get(GregorianCalendar.MINUTE);
			date += (hours + longitudeHours - 12 + minutes / 60.0)
					/ 24.0;
		} else {
			date += longitudeHours / 24.0;
		}

		return date;
	}

	/**
	 * Reads mLongitudeHours, so solarAstrometry has to set that field before calling this.
	 */
	public double j2000Date(int year, int date) {

		// Validate range
		if (year < 2000 || year > 2099)
			return 0;

		double julianDate = 2451545.0;

		for (int y = 2000; y < year; y++) {
			julianDate += (y % 4 == 0) ? 366 : 365;
		}

		int hours = 0;
		// date is 1-based, so day 1 of 2000 adds nothing but the longitude fraction.
		julianDate += date - 1;
		julianDate += (hours + mLongitudeHours) / 24.0;

		return julianDate;
	}

}
