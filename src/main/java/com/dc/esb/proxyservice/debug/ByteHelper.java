package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;

import java.io.IOException;
import java.util.Properties;

/**
 * 调试时数据对象与字节数组之间的转换，使用配置的数据工厂
 */
public class ByteHelper {

	/**
	 * Each call passes a new, empty Properties, so save and load run with no options. Bytes made
	 * here are meant for getSDOFromByte.
	 */
	public static byte[] getByteFromSDO(IServiceDataObject sdo) throws IOException {
		return DataFactory.getSDOHelper().save(sdo, new Properties());
	}

	public static IServiceDataObject getSDOFromByte(byte[] bytes) throws IOException {
		return DataFactory.getSDOHelper().load(bytes, new Properties());
	}
}
