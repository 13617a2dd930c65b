package com.dc.esb.container.core.protocol;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * T is the message type; read and write must use the same format so that a written message reads
 * back the same.
 */
public interface ProtocolProcessor<T> {	
	/**
	 * 将远程服务端返回值转型为Object对象
	 * 
	 * @param reader
	 *            TCP/IP输入流
	 * @return 转型后的对象
	 * @throws IOException
	 *             从TCP/IP流读取出错
	 */
	T read(Reader reader) throws IOException;

	/**
	 * 将业务数据以约定格式写入TCP/IP流
	 * 
	 * @param messageObject
	 *            业务数据
	 * @param writer
	 *            TCP/IP输出流
	 * @throws IOException
	 *             写TCP/IP流出错
	 */
	void write(T messageObject, Writer writer) throws IOException;
}
