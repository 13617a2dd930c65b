/*
 * Checks whether the day of the month of a Date falls in any of a set of day ranges. The
 * constructor only stores the raw bound strings in two parallel lists, because bounds counted from
 * the month's end can be resolved only once the checked date's month is known. validate resolves
 * each pair against that month and stops at the first inclusive match.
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

public class MonthStrategy implements PeriodStrategy {
	private static MyLog log = MyLogHelper.getFactory().getLog(MonthStrategy.class);
	private List<String> beforeMonth;
	private List<String> afterMonth;

	private MonthStrategy() {
		beforeMonth = new ArrayList<String>();
		afterMonth = new ArrayList<String>();
	}

	public MonthStrategy(String expression) {
		String day1;
		String day2;
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		beforeMonth = new ArrayList<String>();
		afterMonth = new ArrayList<String>();

		CommonUtil.splitString(expression, before, after);

		for (int i = 0; i < before.size(); i++) {

			day1 = before.get(i);
			// An empty end bound turns the entry into a single day.
			if ("".equals(after.get(i))) {
				day2 = day1;
			} else {
				day2 = after.get(i);
			}

			beforeMonth.add(day1);
			afterMonth.add(day2);
		}
	}

	@Override
	public boolean validate(Date date) {
		boolean result = false;

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Length of the date's own month, used as the base for L bounds.
		int maxDay  = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		for (int i = 0; i < beforeMonth.size(); i++) {
			String beforeDay = beforeMonth.get(i);
			String afterDay = afterMonth.get(i);
			int beforeDayInt, afterDayInt;

			// A bound containing L- counts back from the last day, so in a 28-day month L-2
			// resolves to 26.
			int index = beforeDay.indexOf("L-");
			if(index != -1) {
				beforeDayInt = maxDay - Integer.parseInt(beforeDay.substring(index + 2));
			} else {
				// A plain L is the last day itself. Anything else must be a number, or parseInt
				// throws out of validate.
				beforeDayInt = beforeDay.equals("L") ? maxDay : Integer.parseInt(beforeDay);
			}	

			index = afterDay.indexOf("L-");
			if(index != -1) {
				afterDayInt = maxDay - Integer.parseInt(afterDay.substring(index + 2));
			} else {
				afterDayInt = afterDay.equals("L") ? maxDay : Integer.parseInt(afterDay);
			}

			// For 25 to L in a 30-day month, days 25 through 30 match.
			if (day >= beforeDayInt  && day <= afterDayInt) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public PeriodStrategy clone() {
		// The copy shares the stored lists.
		PeriodStrategy result = new MonthStrategy();
		((MonthStrategy) result).beforeMonth = this.beforeMonth;
		((MonthStrategy) result).afterMonth = this.afterMonth;

		return result;
	}
}
