/*
 * Returns each page unchanged; the paged lists use it by default.
 */
package com.dc.esb.monitor.components;

import java.util.List;

/**
 * 默认处理器
 */
public class DefaultRecordProcessor implements IRecordProcessor {

	public List process(List record) {
		return record;
	}

}
