/*
 * Holds one loop's control settings, or the global default's when global is true: auto-isolation
 * and detection switches, periods and timeouts in milliseconds, and retry counts. @Expose marks
 * the fields Gson writes and reads when it is built to skip unexposed fields. Most fields are
 * volatile, so a setter call on one thread is seen by other threads reading the same object.
 */
package com.renribex.impls.esb.admin.cluster;

import com.google.gson.annotations.Expose;

public class LoopControlPolicy {

	/**
	 * 是否自动隔离。
	 */
	@Expose
	private volatile boolean isAutoIsolate = false;

	/**
	 * 是否开启检测
	 */
	@Expose
	private volatile boolean openDetector = false;

	/**
	 * 负载计算器写入负载数据的周期（毫秒） 默认为 6 秒钟
	 */
	@Expose
	private volatile long calculatorPeriod = 6000;

	/**
	 *  心跳检测发生周期
	 *
	 */
	@Expose
	private volatile long detectorPeriod = 6000;

	/**
	 * 等待ESB 返回负载数据的超时时间（毫秒）默认为 30 秒钟
	 */
	@Expose
	private volatile long detectorTimeOut = 30000;

	/**
	 * 隔离重试次数
	 * 
	 * 默认为 3 次
	 */
	@Expose
	private volatile int isolateRetryTimes = 3;

	/**
	 * 恢复重试次数
	 * 
	 * 默认为 3 次
	 */
	@Expose
	private volatile int recoveryRetryTimes = 3;

	/**
	 * 是否是全局的默认策略
	 */
	@Expose
	private boolean global;

	/**
	 * 如果设置为全局的默认策略！该属性无效
	 */
	@Expose
	private String loopid;

	/**
	 * Leaves the field defaults: both switches off, 6000 ms periods, a 30000 ms timeout and 3
	 * retries each.
	 */
	public LoopControlPolicy() {
	}

	public LoopControlPolicy(boolean isAutoIsolate, boolean openDetector,
			long calculatorPeriod, long detectorPeriod, long detectorTimeOut,
			int isolateRetryTimes, int recoveryRetryTimes, boolean global,
			String loopid) {
		super();
		this.isAutoIsolate = isAutoIsolate;
		this.openDetector = openDetector;
		this.calculatorPeriod = calculatorPeriod;
		this.detectorPeriod = detectorPeriod;
		this.detectorTimeOut = detectorTimeOut;
		this.isolateRetryTimes = isolateRetryTimes;
		this.recoveryRetryTimes = recoveryRetryTimes;
		this.global = global;
		this.loopid = loopid;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public String getLoopid() {
		return loopid;
	}

	public void setLoopid(String loopid) {
		this.loopid = loopid;
	}

	public boolean isAutoIsolate() {
		return isAutoIsolate;
	}

	public void setAutoIsolate(boolean isAutoIsolate) {
		this.isAutoIsolate = isAutoIsolate;
	}

	public boolean isOpenDetector() {
		return openDetector;
	}

	public void setOpenDetector(boolean openDetector) {
		this.openDetector = openDetector;
	}

	public long getCalculatorPeriod() {
		return calculatorPeriod;
	}

	public void setCalculatorPeriod(long calculatorPeriod) {
		this.calculatorPeriod = calculatorPeriod;
	}

	public long getDetectorPeriod() {
		return detectorPeriod;
	}

	public void setDetectorPeriod(long detectorPeriod) {
		this.detectorPeriod = detectorPeriod;
	}

	public long getDetectorTimeOut() {
		return detectorTimeOut;
	}

	public void setDetectorTimeOut(long detectorTimeOut) {
		this.detectorTimeOut = detectorTimeOut;
	}

	public int getRecoveryRetryTimes() {
		return recoveryRetryTimes;
	}

	public void setRecoveryRetryTimes(int recoveryRetryTimes) {
		this.recoveryRetryTimes = recoveryRetryTimes;
	}

	public int getIsolateRetryTimes() {
		return isolateRetryTimes;
	}

	public void setIsolateRetryTimes(int isolateRetryTimes) {
		this.isolateRetryTimes = isolateRetryTimes;
	}

	/**
	 * Builds a fresh object and copies all nine fields through the setters, without super.clone,
	 * so the class need not implement Cloneable; changing the copy leaves the source untouched.
	 */
	@Override
	public LoopControlPolicy clone() {
		LoopControlPolicy policy = new LoopControlPolicy();
		policy.setAutoIsolate(isAutoIsolate);
		policy.setCalculatorPeriod(calculatorPeriod);
		policy.setDetectorPeriod(detectorPeriod);
		policy.setDetectorTimeOut(detectorTimeOut);
		policy.setGlobal(global);
		policy.setIsolateRetryTimes(isolateRetryTimes);
		policy.setLoopid(loopid);
		policy.setOpenDetector(openDetector);
		policy.setRecoveryRetryTimes(recoveryRetryTimes);

		return policy;
	}

}
