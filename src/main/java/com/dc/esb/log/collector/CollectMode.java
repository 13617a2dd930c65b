package com.dc.esb.log.collector;

public enum CollectMode {
	/**
	 * Collect the whole data set.
	 */
	COMPLETE,//完整数据集
	INCREMENT;//增量数据集
}
