package com.dc.esb.monitor.view.clusterMng;

/**
 * Status values used by the cluster views for a loop's isolation and recovery state.
 */
public enum ClusterStatusEnum {
	/**
	 * RUNNING:正常运行状态
	 */
	RUNNING,
	/**
	 * ISOLATED:已被隔离
	 */
	ISOLATED,

	/**
	 * ISOLATING:正在隔离中
	 */
	ISOLATING,

	/**
	 * ISOLATE_FAILED:隔离失败
	 */
	ISOLATE_FAILED,

	/**
	 * RECOVERING:正在恢复中
	 */
	RECOVERING,
	/**
	 * RECOVER_FAILED:恢复失败
	 */
	RECOVER_FAILED,

    /**
     * 未知状态
     */
    UNKOWN
}
