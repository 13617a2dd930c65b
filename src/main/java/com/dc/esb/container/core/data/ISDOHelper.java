package com.dc.esb.container.core.data;

import java.io.IOException;
import java.util.Properties;

/**
 * @see IServiceDataObject 持久化工具接口,任何超类和类，以及可以对应于一个工具 应用于实现继承.
 */
public interface ISDOHelper {
	/**
	 * 持久化数据
	 */
	byte[] save(IServiceDataObject sdo, Properties conf) throws IOException;

	/**
	 * 加载数据
	 */
	IServiceDataObject load(byte[] data, Properties conf) throws IOException;
}
