/*
 * Holds one thread pool's settings as strings, defaulting to 20 core and maximum threads, an
 * Integer.MAX_VALUE queue size and zero idle time, with the Expose-marked fields used for
 * serialization. validate runs its checks in a fixed order and returns the message of the first
 * one that fails, or null when all pass.
 */
package com.dc.esb.monitor.view.threadPoolMng;

import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

public class ThreadPoolBean extends DataObject {
	@Expose
	private String maxNum = "20";
	@Expose
	private String corNum = "20";
	@Expose
	private String taskQueNum = String.valueOf(Integer.MAX_VALUE);
	@Expose
	private String maxIdleTime = "0";
	@Expose
	private String timeUnit;

	public ThreadPoolBean() {
	}

	public ThreadPoolBean(String maxNum, String corNum, String taskQueNum,
			String maxIdleTime, String name, String timeUnit) {
		this.maxNum = maxNum;
		this.corNum = corNum;
		this.taskQueNum = taskQueNum;
		this.maxIdleTime = maxIdleTime;
		this.name = name;
		this.timeUnit = timeUnit;
	}

	public String getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(String maxNum) {
		this.maxNum = maxNum;
	}

	public String getCorNum() {
		return corNum;
	}

	public void setCorNum(String corNum) {
		this.corNum = corNum;
	}

	public String getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(String maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public void setTaskQueNum(String taskQueNum) {
		this.taskQueNum = taskQueNum;
	}

	public String getTaskQueNum() {
		return taskQueNum;
	}

	/**
	 * The core-versus-maximum comparison comes last, so both values have already passed the
	 * integer checks before they are parsed. Example: corNum 30 and maxNum 20 fail only that final
	 * check.
	 */
	public String validate() {
		super.validate();
		if (CommonValidator.isNull(this.name)) {
			return "名称不能为空！";
		}
		if (!CommonValidator.isIntNumber(corNum)) {
			return "核心线程数必须为非零整型！";
		}
		if (!CommonValidator.isIntNumber(maxNum)) {
			return "最大线程数必须为非零整型！";
		}
		// The queue size may also be the literal text Integer.MAX_VALUE, not only digits.
		if (!CommonValidator.isIntNumber(taskQueNum)&&!taskQueNum.equals("Integer.MAX_VALUE")) {
			return "任务队列大小必须为非零整型或Integer.MAX_VALUE字符串！";
		}
		if (!CommonValidator.isNumber(maxIdleTime)) {
			return "线程最大空闲时间必须为数字类型！";
		}
		if (Integer.parseInt(corNum)>Integer.parseInt(maxNum)){
			return "核心线程数不能大于最大线程数！";
		}
		return null;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

}
