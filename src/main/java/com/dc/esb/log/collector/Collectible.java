package com.dc.esb.log.collector;

import java.io.File;
import java.util.List;

/**
 * 日志收集接口定义类
 * */
public interface Collectible {
	
	/**
	 * 收集指定的日志文件
	 * */
	public List<File> collect(com.dc.esb.log.collector.enu.CollectMode collectMode) throws Exception;
	
}
