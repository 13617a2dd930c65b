package com.dc.esb.exceltometadata.interfaces.metaman.excel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The STRUCT_TAB separator is the same tab character that TextStructReader splits its lines on.
 */
public interface IStructReader {
	/**
	 * ID,SCENE之间的分割
	 */
	final static String STRUCT_TAB = "\t";
	
	/**
	 * 将结构内容读取到类的内部，以供它提供的方法进行访问
	 * @param in 输入流
	 * @param encode 编码
	 * @throws IOException 当IO出现异常时将出现该异常
	 * @throws ErrorStructException 当结构定义出现异常时将出现该异常.
	 */
	void read(InputStream in, String encode) throws IOException, ErrorStructException;
	
	/**
	 * 取得该结构对应的交易结构
	 * @return 当没有该结构时,返回null
	 */
	IStruct getTradeStruct();
	
	/**
	 * 取得该结构对应的服务结构
	 * @return 当没有该结构时,返回null
	 */	
	IStruct getServiceStruct();
}
