/*
 * Formats message data for logging. logData serializes a service data object with the SDO helper
 * into text in the message encoding, or into hex when esb.printHex is set. With no data object it
 * falls back to the context's originalData, and it frames the result between divider lines through
 * prettyFormat. format2String renders any object with its simple class name, and logMode turns a
 * protocol mode into a name.
 */
package com.dc.esb.container.util.common;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.protocol.ProtocolMode;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LogHelper {
	
	private static String divided = "---------------------------------------------------";
	
	/**
	 * 获得报文消息的传输模式
	 * @param mode
	 * @return
	 */
	public static String logMode(int mode){
		switch (mode) {
		case ProtocolMode.SYNCHRONOUS :
			return "synchronous";
		case ProtocolMode.ASYNCHRONOUS :
			return "asynchronous";
		case ProtocolMode.PSEUDO_ASYNCHRONOUS :
			return "pseudo-asynchronous";
		default :
			// Unknown modes give an empty string.
			return "";
		}
	}
	
	/**
	 * 打印日志报文内容
	 * @return
	 */
	public static String logData(IServiceDataObject data, IBaseContext context) {
		String result = "";
		String transferEncoding = context.getDelocalizedValue("message_encoding");
		// A missing or blank message_encoding falls back to utf-8.
		transferEncoding = (transferEncoding==null || transferEncoding.trim().length()==0)? "utf-8" : transferEncoding;
		// Hex output is used when esb.printHex is 'true' in any letter case; any other value gives
		// text.
		boolean printHex = Boolean.parseBoolean(ESBConfig.getConfig().getProperty("esb.printHex", "false"));
		if(data!=null){
			try {
				if (printHex) {
					byte[] save = DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
					result = ProtocolUtil.printToHex(save);
				} else {
					result = '[' + new String(DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context)), transferEncoding) + ']';
				}
				
			} catch (IOException e) {
				// On an IOException the stack trace is printed and the data block stays empty.
				e.printStackTrace();
			}
		}else{
			Object originalData = context.getLocalizedValue("originalData");
			// With neither data nor originalData the block is empty but still framed by
			// prettyFormat.
			if(originalData != null){
				StringBuffer sb = new StringBuffer();
				sb.append("Contents :\n");
				sb.append("--> ").append(format2String(originalData, transferEncoding));
				result = sb.toString();
			}
		}
		
		return prettyFormat(result);
	}
	
	/**
	 * 将object数据转换成string型
	 * @param obj
	 * @return
	 */
	public static String format2String(Object obj){
		return format2String(obj, "UTF-8");
	}
	
	/**
	 * 将object数据转换成string型
	 * @param obj 指定转换的对象
	 * @param encode 对象如果是byte[]类型，指定byte[]的编码方式，用于转换成同一编码类型的字符串
	 * @return
	 */
	public static String format2String(Object obj, String encode){
		StringBuffer sb = new StringBuffer();
		if(obj==null){
			sb.append("null");
		}else{
			// A byte[] holding 'ab' gives "(byte[]) [ab]". new String[]{"a","b"} gives "(String[])
			// [[a, b, ]]", with a trailing separator.
			sb.append("(").append(obj.getClass().getSimpleName()).append(") [");
			if(obj instanceof byte[]){
				try {
					sb.append(new String((byte[])obj, encode));
				} catch (UnsupportedEncodingException e) {
					// An unknown encoding prints the stack trace and leaves the brackets empty.
					e.printStackTrace();
				}
			}else if(obj instanceof Object[]){
				sb.append("[");
				Object[] objArray = (Object[])obj;
				for(Object o : objArray){
					sb.append(o).append(", ");
				}
				sb.append("]");
			}else{
				sb.append(String.valueOf(obj));
			}
			
			sb.append("]");
		}
		
		return sb.toString();
	}
	/**
	 * wraps the content between divider lines
	 * @param content
	 * @return
	 */
	private static String prettyFormat(String content) {
		StringBuffer sb = new StringBuffer();
		sb.append(divided).append("\n").
		append("<DATA>\n").
		append(content).append("\n").
		append(divided);
		return sb.toString();
	}
	
	private static String printHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		// Lays out 16 bytes per row under a hex column header, and each row starts with its
		// offset, e.g. index 16 starts the row '0010: '.
		sb.append("       0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F \n");
		for (int i = 0; i < b.length; i++) {
			if (i % 16 == 0) {
				sb.append(getIntString(i) + ": ");
			}
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				// Single-digit values are zero-padded so that every byte takes two characters.
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase() + " ");
			if ((i + 1) % 16 == 0)
				sb.append("\n");
		}
		return sb.toString();
	}

	public static String getIntString(int num) {
		String numstr = Integer.toHexString(num);
		// Pads to at least four uppercase hex digits: 255 gives '00FF', while 65536 gives '10000'
		// and negative numbers give eight digits.
		while (numstr.length() < 4) {
			numstr = "0" + numstr;
		}
		return numstr.toUpperCase();
	}
}
