package com.talrelor.blockfighter;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/*
 * Tells which festival theme today has
 */
class Festival
{
	/**
	 * 0 in the first fifteen days of the lunar new year, 1 on the dragon boat festival (day 5 of
	 * lunar month 5), 13 from 24 to 26 December, and -1 on any other day.
	 */
	static int getFestivalIndex()
	{
		return festivalOn(Calendar.getInstance());
	}

	static int festivalOn(Calendar day)
	{
		ChineseCalendar lunar = new ChineseCalendar(day.getTime());
		boolean leapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		// ChineseCalendar counts months from 0.
		int lunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
		int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		if (!leapMonth && lunarMonth == 1 && lunarDay <= 15)
			return 0;
		if (!leapMonth && lunarMonth == 5 && lunarDay == 5)
			return 1;
		int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
		if (day.get(Calendar.MONTH) == Calendar.DECEMBER && dayOfMonth >= 24 && dayOfMonth <= 26)
			return 13;
		return -1;
	}
}
