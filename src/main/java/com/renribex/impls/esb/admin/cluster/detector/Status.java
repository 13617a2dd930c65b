/*
 * Lists the three outcomes the status calculator can choose for a loop.
 */
package com.renribex.impls.esb.admin.cluster.detector;

/**
 * 总控台根据DI,MI,RI综合判读后，系统决策当前应该执行的操作
 */
public enum Status {
	isolation,
	recovery,
	doNothing;
}
