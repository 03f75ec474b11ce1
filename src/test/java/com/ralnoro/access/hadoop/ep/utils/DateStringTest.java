/*
 * Checks getDateString on one local time, 31 December 2023 at 17:05 (month index 11), for each
 * column type.
 */
package com.ralnoro.access.hadoop.ep.utils;

import static org.junit.Assert.assertEquals;

import java.text.DateFormatSymbols;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The text of DATE, TIME and TIMESTAMP columns that the sequence readers send. */
public class DateStringTest {

	@Test
	public void lastDayOfTheYearAfterNoon() {
		long value = new GregorianCalendar(2023, 11, 31, 17, 5).getTimeInMillis();
		assertEquals("12312023", UtilityFunctions.getDateString(value, "DATE"));
		assertEquals("17:05:00", UtilityFunctions.getDateString(value, "TIME"));
		// The month abbreviation is taken from the default locale's symbols, so the check holds in
		// any locale.
		assertEquals("31" + new DateFormatSymbols().getShortMonths()[11] + "2023:17:05:00", UtilityFunctions.getDateString(value, "TIMESTAMP"));
	}
}
