/*
 * Turns an expression of calendar-day ranges into start and end instants, then tells whether a
 * given Date falls inside any of them. The constructor passes the expression to
 * CommonUtil.splitString, which fills paired before/after string lists. Each pair becomes one
 * entry at the same index in beforeDate and afterDate. Both validate and clone depend on those two
 * lists staying the same length.
 */
package com.dc.esb.container.serviceperiod.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.util.common.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateIntervalStrategy implements PeriodStrategy {
	private static MyLog log = MyLogHelper.getFactory().getLog(DateIntervalStrategy.class);

	private List<Date> beforeDate;
	private List<Date> afterDate;

	/**
	 * Used only by clone, which replaces both lists straight after.
	 */
	private DateIntervalStrategy() {
		beforeDate = new ArrayList<Date>();
		afterDate = new ArrayList<Date>();
	}

	public DateIntervalStrategy(String expression) {
		String date1;
		String date2;
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		beforeDate = new ArrayList<Date>();
		afterDate = new ArrayList<Date>();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		CommonUtil.splitString(expression, before, after);

		try {
			for (int i = 0; i < before.size(); i++) {

				// The pattern has no millisecond field, so parse stops after the seconds and
				// leaves the trailing digits unread. A single day D therefore spans D 00:00:00
				// through D 23:59:59.
				date1 = before.get(i) + " 00:00:00 000";
				// An empty end bound makes the range one day long.
				if ("".equals(after.get(i))) {
					date2 = before.get(i) + " 23:59:59 999";
				} else {
					date2 = after.get(i) + " 23:59:59 999";
				}
				beforeDate.add(dateFormat.parse(date1));
				afterDate.add(dateFormat.parse(date2));
			}

		} catch (ParseException e) {
			log.error(e);
		}
	}

	@Override
	public boolean validate(Date date) {
		boolean result = false;

		// Both bounds are inclusive, and the first matching range ends the search. An empty list
		// yields false.
		for (int i = 0; i < beforeDate.size(); i++) {
			if (date.compareTo(beforeDate.get(i)) >= 0
					&& date.compareTo(afterDate.get(i)) <= 0) {
				result = true;
				break;
			}

		}

		return result;
	}

	@Override
	public PeriodStrategy clone() {
		// The copy shares this object's lists rather than copying them.
		PeriodStrategy result = new DateIntervalStrategy();
		((DateIntervalStrategy) result).beforeDate = this.beforeDate;
		((DateIntervalStrategy) result).afterDate = this.afterDate;

		return result;
	}
}
