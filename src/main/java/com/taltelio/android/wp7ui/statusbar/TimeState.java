/*
 * Holds a Calendar and a 24-hour flag, formats them as an hour-and-minute string, and compares by
 * both values.
 */
package com.taltelio.android.wp7ui.statusbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeState implements Cloneable {
	
	private final Calendar calendar;
	
	private final boolean is24Hour;
	
	public TimeState(final Calendar calendar, final boolean is24Hr) {
		this.calendar = calendar;
		this.is24Hour = is24Hr;
	}
	
	private static final SimpleDateFormat
		hour24Format = new SimpleDateFormat("H"),
		hour12AmPmFormat = new SimpleDateFormat("ha"),
		hour12Format = new SimpleDateFormat("h"),
		hourMinute24Format = new SimpleDateFormat("H:mm"),
		hourMinute12AmPmFormat = new SimpleDateFormat("h:mma"),
		hourMinute12Format = new SimpleDateFormat("h:mm"),
		hmsFormat24 = new SimpleDateFormat("H:mm:ss"),
		hmsFormat12AmPm = new SimpleDateFormat("hh:mm:ssa"),
		hmsFormat12 = new SimpleDateFormat("hh:mm:ss");
	
	public final String format() {
		final Date calTime = calendar.getTime();
		// For 14:05 this gives "14:05" in 24-hour mode and "2:05" otherwise, with no AM/PM marker.
		final SimpleDateFormat format = is24Hour ? hourMinute24Format : hourMinute12Format;
		// The shared formatter keeps the zone it was made in, so it follows the calendar's.
		format.setTimeZone(calendar.getTimeZone());
		
		// The formatters are static, so the zone set above stays on them for later calls from any
		// TimeState.
		return format.format(calTime);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone refers to the same Calendar object.
		return super.clone();
	}
	
	@Override
	public final String toString() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}
	
	@Override
	public final int hashCode() {
		// Mixes the Calendar hash and the flag, so states that are equal under equals hash alike;
		// for example, a null calendar with is24Hour true gives 31*7 + 0 + 7 + 1 = 225.
		int result = 7;
		result = 31 * result + ((calendar == null) ? 0 : calendar.hashCode());
		result = result + 7 + (is24Hour ? 1 : 0);
		return result;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		
		if (!(obj instanceof TimeState)) return false;
		
		TimeState other = (TimeState) obj;
		
		if (this.is24Hour != other.is24Hour) return false;
		
		return (calendar == null) ? other.calendar == null : calendar.equals(other.calendar);
	}
}
