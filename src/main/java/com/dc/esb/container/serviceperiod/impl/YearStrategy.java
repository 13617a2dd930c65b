/*
 * Checks whether the month of a Date falls in any of a set of month ranges. The constructor turns
 * paired bounds into two parallel lists of month numbers. validate reads the date's month and
 * tests each range in order, and clone passes the same lists to a new instance.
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

public class YearStrategy implements PeriodStrategy {
	private static MyLog log = MyLogHelper.getFactory().getLog(YearStrategy.class);

	private List<Integer> beforeYear;
	private List<Integer> afterYear;

	private YearStrategy() {
		beforeYear = new ArrayList<Integer>();
		afterYear = new ArrayList<Integer>();
	}

	public YearStrategy(String expression) {
		String month1;
		String month2;
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		beforeYear = new ArrayList<Integer>();
		afterYear = new ArrayList<Integer>();

		CommonUtil.splitString(expression, before, after);

		for (int i = 0; i < before.size(); i++) {

			month1 = before.get(i);
			// A blank end bound makes the range a single month. A non-numeric bound throws out of
			// the constructor.
			if ("".equals(after.get(i))) {
				month2 = month1;
			} else {
				month2 = after.get(i);
			}

			beforeYear.add(new Integer(month1));
			afterYear.add(new Integer(month2));
		}
	}

	@Override
	public boolean validate(Date date) {
		boolean result = false;

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		// Calendar months count from zero, so adding one gives 1 for January through 12 for
		// December.
		int month = calendar.get(Calendar.MONTH) + 1;

		for (int i = 0; i < beforeYear.size(); i++) {
			// Bounds are inclusive and do not wrap past December. So 3 to 5 matches March, April
			// and May, while 11 to 2 matches nothing.
			if (month >= beforeYear.get(i) && month <= afterYear.get(i)) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public PeriodStrategy clone() {
		// The copy shares the stored lists rather than copying them.
		PeriodStrategy result = new YearStrategy();
		((YearStrategy) result).beforeYear = this.beforeYear;
		((YearStrategy) result).afterYear = this.afterYear;

		return result;
	}
}
