/*
 * Pins the text forms built from yyyyMMddHHmmss stamps: a short time that drops the date for
 * today, the seconds between two stamps, and the current stamp.
 */
package com.melvetro.huangqiu.dawm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilTest {

	@Test
	public void shortTimeShowsOnlyTheHourForToday() {
		// Today's date with 12:30:30 shows only 12:30; another day shows yy-MM-dd HH:mm, and a
		// 10-digit string gives an empty string.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals("12:30", DateUtil.formatShortTime(today + "123030"));
		assertEquals("12-03-05 12:30", DateUtil.formatShortTime("20120305123030"));
		assertEquals("", DateUtil.formatShortTime("2012030512"));
	}

	@Test
	public void secondsAreCountedAndWrittenAsSeconds() throws Exception {
		assertEquals(40, DateUtil.secondsBetween("20120305123010", "20120305123050"));
		// Besides 40 seconds for 12:30:10 to 12:30:50, now() must be 14 digits that parse back to
		// within 5 s of the clock.
		String now = DateUtil.now();
		assertEquals(14, now.length());
		long parsed = new SimpleDateFormat("yyyyMMddHHmmss").parse(now).getTime();
		assertTrue(now, Math.abs(System.currentTimeMillis() - parsed) < 5000);
	}
}
