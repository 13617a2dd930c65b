package com.dc.esb.monitor.components;

import java.util.List;

/**
 * 数据后处理接口
 */
public interface IRecordProcessor {
	/**
	 * 执行后处理
	 */
	public List process(List record);
}
