/*
 * Checks whether the weekday of a Date falls in any of a set of weekday ranges. The constructor
 * turns paired bounds into two parallel lists of day numbers. validate converts the date's weekday
 * into the same numbering and tests each range in order, and clone passes the same lists to a new
 * instance.
 */
package com.dc.esb.container.serviceperiod.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.util.common.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WeekStrategy implements PeriodStrategy {
	private static MyLog log = MyLogHelper.getFactory().getLog(WeekStrategy.class);

	private List<Integer> beforeWeek;
	private List<Integer> afterWeek;

	private WeekStrategy() {
		beforeWeek = new ArrayList<Integer>();
		afterWeek = new ArrayList<Integer>();
	}

	public WeekStrategy(String expression) {
		String day1;
		String day2;
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		beforeWeek = new ArrayList<Integer>();
		afterWeek = new ArrayList<Integer>();

		CommonUtil.splitString(expression, before, after);

		for (int i = 0; i < before.size(); i++) {

			day1 = before.get(i);
			// A blank end bound makes the range a single weekday. A non-numeric bound throws out
			// of the constructor.
			if ("".equals(after.get(i))) {
				day2 = day1;
			} else {
				day2 = after.get(i);
			}

			beforeWeek.add(new Integer(day1));
			afterWeek.add(new Integer(day2));
		}
	}

	@Override
	public boolean validate(Date date) {
		boolean result = false;

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		// Calendar numbers Sunday 1 through Saturday 7, so subtracting one gives Monday 1 through
		// Saturday 6 and Sunday 0, which is then moved to 7. Bounds 1 to 5 thus match Monday to
		// Friday.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		if (day == 0) {
			day = 7;
		}

		for (int i = 0; i < beforeWeek.size(); i++) {
			// Bounds are inclusive and do not wrap, so 6 to 1 matches nothing.
			if (day >= beforeWeek.get(i) && day <= afterWeek.get(i)) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public PeriodStrategy clone() {
		// The copy shares the stored lists rather than copying them.
		PeriodStrategy result = new WeekStrategy();
		((WeekStrategy) result).beforeWeek = this.beforeWeek;
		((WeekStrategy) result).afterWeek = this.afterWeek;

		return result;
	}
}
