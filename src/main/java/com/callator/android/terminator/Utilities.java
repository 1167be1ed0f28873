package com.callator.android.terminator;

import android.content.Context;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Utilities Class
 * 
 * A set of utility methods for formatting date, time and coordinates, and for converting
 * between maidenhead grid and latitude & longitude formats.
 * 
 *
 */
public class Utilities {

	Context mCtx;
	
	/**
	 * Constructor
	 * @param ctxApp the application context
	 */
	public Utilities(Context ctxApp) {
		mCtx = ctxApp;
	}
	
	/**
	 * Build a text description of a motion event
	 * 
	 * @param event the motion event
	 * @param tag prefix for the description
	 * @return the description
	 */
	public String dumpEvent(MotionEvent event, String tag) {
		 
	    // Indexed by the masked action code; the trailing "?" entries cover codes 7 to 9, and any
	    // higher code would throw ArrayIndexOutOfBoundsException.
	    String[] names = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	        "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	    StringBuilder sb = new StringBuilder(tag + " ");
	    int action = event.getAction();
	    // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP for any pointer map
	    // to codes 5 and 6.
	    int actionCode = action & MotionEvent.ACTION_MASK;
	    sb.append("event ACTION_" ).append(names[actionCode]);
	    if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	            || actionCode == MotionEvent.ACTION_POINTER_UP) {
	        // Shifting by ACTION_POINTER_ID_SHIFT gives the pointer index packed into the action,
	        // not the pointer id.
	        sb.append("(pid " ).append(
	        action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	        sb.append(")" );
	    }
	    sb.append("[" );
	    for (int i = 0; i < event.getPointerCount(); i++) {
	        sb.append("#" ).append(i);
	        sb.append("(pid " ).append(event.getPointerId(i));
	        sb.append(")=" ).append((int) event.getX(i));
	        sb.append("," ).append((int) event.getY(i));
	        if (i + 1 < event.getPointerCount())
	            sb.append(";" );
	    }
	    sb.append("]" );
	    return sb.toString();
	}
	
	/**
	 * Format the date from a GregorianCalendar object to a string
	 * 
	 * @param calDate a GregorianCalendar object containing the date to format
	 * @param nDateFormat an int indicating one of the available date formats
	 * @param bShowYear a boolean indicating whether or not to show the year
	 * @return the date as formatted as a string
	 */
	public String formatDate(GregorianCalendar calDate, int nDateFormat, boolean bShowYear) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getIntegerInstance();
		// Works on a clone so the caller's calendar is never changed by the get calls.
		GregorianCalendar cal = (GregorianCalendar) calDate.clone();
		int nYear = cal.get(Calendar.YEAR);
		int nMonth = cal.get(Calendar.MONTH);
		int nDay = cal.get(Calendar.DAY_OF_MONTH);
		StringBuilder sbDate = new StringBuilder();
		
		// format the date according to the nDateFormat parameter
		// which indicates either mmm d, yyyy (1), mm/dd/yy (2) or dd mmm yyyy (3)
		if (nDateFormat == Main.PREF_DATE_FORMAT_MMMDDYYYY) {
			// R.string.months must hold twelve three-letter abbreviations back to back; MONTH is
			// zero based, so March (2) reads characters 6 to 8.
			sbDate.append(mCtx.getString(R.string.months).substring(nMonth*3, nMonth*3+3));
			sbDate.append(" ");
			df.applyPattern("#0");
			sbDate.append(df.format(nDay));
			if (bShowYear) {
				sbDate.append(", ");
				sbDate.append(nYear);
			}
		} else if(nDateFormat == Main.PREF_DATE_FORMAT_MMDDYY) {
			df.applyPattern("00");
			// Calendar months are zero based, hence the +1; pattern "00" pads, so March gives
			// "03".
			sbDate.append(df.format(nMonth+1));
			sbDate.append("/");
			sbDate.append(df.format(nDay));
			if (bShowYear) {
				sbDate.append("/");
				String strYear = String.valueOf(nYear);
				// Keeps only the last two digits, e.g. 2024 gives "24"; a year under 10 would make
				// substring throw.
				sbDate.append(strYear.substring(strYear.length() - 2));
			}
		} else if (nDateFormat == Main.PREF_DATE_FORMAT_DDMMMYYYY){
			df.applyPattern("00");
			sbDate.append(df.format(nDay));
			sbDate.append(" ");
			sbDate.append(mCtx.getString(R.string.months).substring(nMonth*3, nMonth*3+3));
			if (bShowYear) {
				sbDate.append(" ");
				sbDate.append(nYear);
			}
		}
		// Any format value other than 1, 2 or 3 yields an empty string.
		return sbDate.toString();
	}
	
	/**
	 * Format the date from a julian day value to a string
	 * 
	 * @param nJulianDay the julian day
	 * @param nDateFormat an int indicating one of the available date formats
	 * @param bShowYear a boolean indicating whether or not to show the year
	 * @return the date as formatted as a string
	 */
	public String formatDate(int nJulianDay, int nDateFormat, boolean bShowYear) {
		GregorianCalendar cal = new GregorianCalendar();
		// Only the day of year is set, so the year, and the time of day, come from the current
		// clock; values past the year's length roll into the next year on a lenient calendar.
		cal.set(Calendar.DAY_OF_YEAR, nJulianDay);
		return formatDate(cal, nDateFormat, bShowYear);
	}
	
	/**
	 * Format the time to a string
	 * @param fHours the number of hours in the time to format
	 * @param fMinutes the number of minutes in the time to format
	 * @param nTimeFormat an int indicating one of the available time formats
	 * @return the time as formatted as a string
	 */
	public String formatTime(float fHours, float fMinutes, int nTimeFormat) {
		String strTime = "";
		
		// Combines both parts into whole minutes first so fractional hours carry over, e.g. 1.5 h
		// and 45 min give 135, i.e. 02:15.
		int nTotalMM = Math.round(60f * fHours + fMinutes);
		// The modulo wraps totals of a day or more, e.g. 1500 minutes gives hour 1; negative input
		// gives negative fields.
		int nHH = nTotalMM / 60 % 24;
		int nMM = nTotalMM % 60;
		
		DecimalFormat df = (DecimalFormat) DecimalFormat.getIntegerInstance();
		DecimalFormat df2 = (DecimalFormat) DecimalFormat.getIntegerInstance();
		
		// format the time according to the nTimeFormat parameter
		// which indicates either h:mm am/pm (1), hh:mm (2) or hhmm z (3)
		if (nTimeFormat == Main.PREF_TIME_FORMAT_UTC) {
			df.applyPattern("00");
			df2.applyPattern("00");
			strTime =  df.format(nHH) + df.format(nMM) + " z";
		} else if (nTimeFormat == Main.PREF_TIME_FORMAT_12_HOUR) {
			String strAMPM = "";
			df.applyPattern("#0");
			df2.applyPattern("00");
			if (nHH < 12) {
				strAMPM = " " + mCtx.getString(R.string.time_am);
				// Midnight shows as 12 am; noon stays 12 and gets pm.
				nHH = nHH == 0 ? 12 : nHH;
			} else {
				strAMPM = " " + mCtx.getString(R.string.time_pm);
				nHH = nHH > 12 ? nHH - 12 : nHH;
			}
			strTime = df.format(nHH) + ":" + df2.format(nMM) + strAMPM;
		} else if (nTimeFormat == Main.PREF_TIME_FORMAT_24_HOUR) {
			df.applyPattern("00");
			df2.applyPattern("00");
			strTime = df.format(nHH) + ":" + df.format(nMM);
		}
		return strTime;
	}
	
	/**
	 * Converts a maidenhead grid square to latitude/longitude coordinates
	 * 
	 * @param strGrid the grid square
	 * @param bCenter a boolean whether to return the center of the grid square or the southwest corner
	 * @return an array holding the latitude and longitude coordinates
	 */
	public float[] gridToLatLong(String strGrid, boolean bCenter) {
		float longitude = 0;
        float latitude = 0;
        float[] latlong = new float[2];

        // Fewer than four characters or null gives {0, 0}, which cannot be told apart from a real
        // point at 0,0.
        if (strGrid == null || (!(strGrid.length() >= 4)))
        	return latlong;

        char[] arr = strGrid.toUpperCase(Locale.US).toCharArray();

        int a1 = arr[0] - 'A';
        int a2 = arr[1] - 'A';
        int a3 = arr[2] - '0';
        int a4 = arr[3] - '0';

        // Fields run A to R (0 to 17, 20 by 10 degree cells) and squares 0 to 9 (2 by 1 degree),
        // so e.g. "FN31" starts at 72 W, 41 N.
        if (a1 < 0 || a2 < 0 || a3 < 0 || a4 < 0 || a1 > 17 || a2 > 17 || a3 > 9 || a4 > 9)
        	return latlong;

        longitude = -180 + (a1*20) + (a3*2);
        latitude = -90 + (a2*10) + a4;

        // process the optional subsquare locator, only parse the first pair
        if (arr.length >= 6) {
        	a1 = arr[4] - 'A';
        	a2 = arr[5] - 'A';
        	// Subsquares allow A to X, 24 steps of 5 by 2.5 minutes; a bad pair returns {0, 0}
        	// rather than the four-character result.
        	if (a1<0 || a2<0 || a1>23 || a2>23) {
        		latlong[0] = 0;
        		latlong[1] = 0;
        		return latlong;
        	}
        	longitude = longitude + (a1 * 5f / 60f);
        	latitude = latitude + (a2 * 2.5f / 60f);
        	if (bCenter) {
        		// Half a subsquare, so the point lands in its middle instead of the southwest
        		// corner.
        		longitude = longitude + (2.5f/60f);
        		latitude = latitude + (1.25f/60f);
        	}
        } else {
        	if (bCenter) {
        		longitude = longitude + 1;
        		latitude = latitude + .5f;
        	}
        }
        
        // The array holds latitude first, then longitude.
        latlong[0] = latitude;
        latlong[1] = longitude;

        return latlong;
	}
	
	/**
	 * Converts latitude/longitude coordinates to a maidenhead grid square
	 * 
	 * @param dbLat the latitude coordinate
	 * @param dbLong the longitude coordinate
	 * @param bExtended a boolean whether to use 6 digit grid square notation or 4 digit
	 * @return a string holding the grid square coordinates
	 */
	public String latLongToGrid(double dbLat, double dbLong, boolean bExtended) {
		String strReturn = "";
		
		// Return empty string if any of the latitude or longitude coordinates are out of range
		// which is outside of -90 to 90 for latitude and -180 to 180 for longitude
		if (dbLat < -90 || dbLat > 90 || dbLong < -180 || dbLong > 180)
			return strReturn;
		
		// Initialize the longitude and latitude to positive indexes since all grid square
		// values need to be positive and our longitude/latitude range is -180 to 180 and -90 to 90
		// The edges 180 and 90 themselves stay in the last field, R, and its last square and
		// subsquare.
		dbLong = Math.min(dbLong + 180, 360 - 1e-6);
	    // Shifts to 0 to 360 and 0 to 180 so the divisions below give non-negative indexes.
	    dbLat = Math.min(dbLat + 90, 180 - 1e-6);
		
	    // get the 4 digit grid square
		strReturn += (char)((int)(dbLong / 20) + 'A');	
		strReturn += (char)((int)(dbLat  / 10) + 'A');
		// Two degree longitude and one degree latitude squares.
		strReturn += (char)((int)(((dbLong % 20) / 2)) + '0');
		strReturn += (char)((int)(dbLat  % 10)  + '0');
		
		// if an extended 6 digit grid square is requested, add that
		if (bExtended) {
			// 1/12 degree is 5 minutes of longitude, 1/24 is 2.5 minutes of latitude,
			// and subsquares come out lower case.
			strReturn += (char)((int)(((dbLong % 20) % 2) / (1f/12)) + 'a');
			strReturn += (char)((int)(((dbLat  % 10) % 1) / (1f/24)) + 'a');
		}
		
		return strReturn;
	}
	
	/**
	 * Formats a grid square for a prettier display with any letter values capitalized
	 * 
	 * @param strGrid the grid square to format
	 * @return a prettier grid square for display
	 */
	public String prettyGrid(String strGrid) {
		String strReturn = "";
		// Shorter input gives "", and a 5 character grid keeps only its first four.
		if (strGrid.length() >= 4) {
			strReturn = strGrid.substring(0,2).toUpperCase(Locale.US) +
						strGrid.substring(2,4);
		}
		if (strGrid.length() >= 6) {
			strReturn += strGrid.substring(4,6).toLowerCase(Locale.US);
		}
		return strReturn;
	}
	
	/**
	 * Formats a latitude coordinate for a pretty display
	 * 
	 * @param dbLatitude the latitude coordinate
	 * @param bMinutes whether to also display minutes
	 * @param bSeconds whether to also display seconds
	 * @return a string holding the formatted latitude coordinate
	 */
	public String formatLatitude(double dbLatitude, boolean bMinutes, boolean bSeconds) {
		String strReturn = "";
		// Out of range input returns "", as do NaN values since both comparisons are false.
		if (!(dbLatitude < -90) && !(dbLatitude > 90)) {
			// set initial direction to north
			String strNS = mCtx.getString(R.string.latitude_north);
			if (dbLatitude < 0) {
				// direction is south as long as latitude is negative
				strNS = mCtx.getString(R.string.latitude_south);
				// The sign is dropped because the direction text now carries it.
				dbLatitude = Math.abs(dbLatitude);
			} else if (dbLatitude == 0) {
				// if equal to zero then not south or north
				strNS = "";
			}
			// At zero the result ends with a space and no letter.
			strReturn = formatCoordinate(dbLatitude, bMinutes, bSeconds) + " " + strNS;
		}
		return strReturn;
	}
	
	/**
	 * Formats a longitude coordinate for a pretty display
	 * 
	 * @param dbLongitude the longitude coordinate
	 * @param bMinutes whether to also display minutes
	 * @param bSeconds whether to also display seconds
	 * @return a string holding the formatted longitude coordinate
	 */
	public String formatLongitude(double dbLongitude, boolean bMinutes, boolean bSeconds) {
		String strReturn = "";
		if (!(dbLongitude < -180) && !(dbLongitude > 180)) {
			// set initial direction to east
			String strEW = mCtx.getString(R.string.longitude_east);
			if (dbLongitude < 0) {
				// direction is west as long as longitude is negative
				strEW = mCtx.getString(R.string.longitude_west);
				dbLongitude = Math.abs(dbLongitude);
			} else if (dbLongitude == 0) {
				// if equal to zero then not west or east
				strEW = "";
				dbLongitude = Math.abs(dbLongitude);
			}
			strReturn = formatCoordinate(dbLongitude, bMinutes, bSeconds) + " " + strEW;
		}
		return strReturn;
	}
	
	/**
	 * Formats a latitude or longitude coordinate to a pretty display
	 * 
	 * @param dbCoordinate the latitude or longitude coordinate to format
	 * @param bMinutes whether to also display minutes
	 * @param bSeconds whether to also display seconds, minutes must also be displayed
	 * @return a string holding the formatted latitude or longitude coordinate
	 */
	public String formatCoordinate(double dbCoordinate, boolean bMinutes, boolean bSeconds) {
		String strReturn = "";
		
		// Negative values are refused, so callers must pass the absolute value.
		if (dbCoordinate < 0) {
			return strReturn;
		}
		
		StringBuilder sb = new StringBuilder();
		
		if (!bMinutes) {
			// round the degrees to the nearest integer
			sb.append(Math.round(dbCoordinate));
			// 0x00b0 is the degree sign.
			sb.append((char)0x00b0);
			sb.append(" ");
		} else {
			// round once, to whole minutes or seconds, so that 60 carries into the next minute
			// or degree
			long lSeconds = bSeconds ? Math.round(dbCoordinate * 3600) : Math.round(dbCoordinate * 60) * 60;
			// get whole degrees
			sb.append(lSeconds / 3600);
			sb.append((char)0x00b0);
			sb.append(" ");
			// get whole minutes
			sb.append(lSeconds / 60 % 60);
			sb.append("' ");
			if (bSeconds) {
				// the seconds that are left
				sb.append(lSeconds % 60);
				sb.append("\" ");
			}
		}
		return sb.toString();
	}
}
