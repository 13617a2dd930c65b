/*
 * Decides whether the time of day of a Date lies inside any of a set of hour:minute windows. The
 * constructor splits the expression into paired bounds and stores hours and minutes in four
 * parallel lists, one index per window. validate walks those lists in order, and clone hands the
 * same lists to a new instance.
 */
package com.dc.esb.container.serviceperiod.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.PeriodStrategy;
import com.dc.esb.container.util.common.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayStrategy implements PeriodStrategy {
	private static MyLog log = MyLogHelper.getFactory().getLog(DayStrategy.class); 
	
	private List<Integer> beforeHour;
	private List<Integer> beforeMinute;
	private List<Integer> afterHour;
	private List<Integer> afterMinute;

	/**
	 * Used only by clone, which overwrites all four lists.
	 */
	private DayStrategy() {
		beforeHour = new ArrayList<Integer>();
		beforeMinute = new ArrayList<Integer>();
		afterHour = new ArrayList<Integer>();
		afterMinute = new ArrayList<Integer>();
	}

	public DayStrategy(String expression) {
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		beforeHour = new ArrayList<Integer>();
		beforeMinute = new ArrayList<Integer>();
		afterHour = new ArrayList<Integer>();
		afterMinute = new ArrayList<Integer>();

		CommonUtil.splitString(expression, before, after);
		
		for(int i=0; i<before.size(); i++) {
			// Both bounds of each window must be written as hour:minute. A missing colon or a
			// non-numeric part throws out of the constructor, since nothing here catches it.
			String[] arrTime = before.get(i).split(":");
			beforeHour.add(new Integer(arrTime[0]));
			beforeMinute.add(new Integer(arrTime[1]));
			arrTime = after.get(i).split(":");
			afterHour.add(new Integer(arrTime[0]));
			afterMinute.add(new Integer(arrTime[1]));		
		}		

		
	}

	@Override
	public boolean validate(Date date) {
		boolean result = false;

		// Hour and minute are read from the Date in the default time zone.
		int hour = date.getHours();
		int minute = date.getMinutes();
		// The start is inclusive and the end minute exclusive. For 09:30 to 17:00, 09:45 matches
		// through the start-hour branch and 12:10 through the middle branch, while 17:00 fails
		// every branch.
		for(int i=0; i<beforeHour.size(); i++) {
			// A window whose start hour is after its end hour ends the whole search with false, so
			// later windows are never checked.
			if(beforeHour.get(i) > afterHour.get(i)) { // strategy unsuitable
				result = false;
				break;
			} else if(hour > beforeHour.get(i) && hour < afterHour.get(i)) {
				result = true;
				break;
			} else if(hour == beforeHour.get(i) && hour == afterHour.get(i)) {
				if(minute >= beforeMinute.get(i) && minute < afterMinute.get(i)) {
					result = true;
					break;
				} else {
					result = false;
					continue;
				}
			} else if(hour == beforeHour.get(i) && minute >= beforeMinute.get(i)) {
				result = true;
				break;
			} else if(hour == afterHour.get(i) && minute < afterMinute.get(i)) {
				result = true;
				break;
			} else {
				result = false;
				continue;
			}
		}

		return result;
	}

	@Override
	public PeriodStrategy clone() {
		PeriodStrategy result = new DayStrategy();
		((DayStrategy) result).beforeHour = this.beforeHour;
		((DayStrategy) result).beforeMinute = this.beforeMinute;		
		((DayStrategy) result).afterHour = this.afterHour;
		((DayStrategy) result).afterMinute = this.afterMinute;

		return result;
	}
}
