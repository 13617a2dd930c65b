/*
 * Turns a context map into a length-prefixed byte frame, and turns bytes back into a map, both
 * through FormatHeaderUtil.
 */
package com.dc.esb.log;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ContentTransfer {
	private static MyLog logger = MyLogHelper.getFactory().getLog(ContentTransfer.class);
	
	@SuppressWarnings("unchecked")
	public static byte[] encode(Map context){
		Map<String, String> temp = new HashMap<String, String>();
		byte[] content = null;
		byte[] lengthSeq = null;
		byte[] encode = null;
		Set<Entry<String, Object>> set = context.entrySet();
		for (Entry<String, Object> entry : set) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if(value instanceof byte[]){
				try {
					value = new String(((byte[])value), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(value != null) temp.put(key, value.toString());
		}
		
		content = FormatHeaderUtil.getInstance().map2bytes(temp);
		int length = content.length;
		lengthSeq = IntByteConvertor.int2Byte(length);
		encode = new byte[length+4];
		System.arraycopy(lengthSeq, 0, encode, 0, 4);
		System.arraycopy(content, 0, encode, 4, length);
		if(logger.isDebugEnabled()){
			logger.debug("encode context [" + context + "] finish.");
		}
		return encode;
	}
	
	/**
	 * Passes the bytes straight to bytes2map; no length prefix is removed here.
	 */
	public static Map decode(byte[] content){
		Map context = null;
		context = FormatHeaderUtil.getInstance().bytes2map(content);
		if(logger.isDebugEnabled()){
			logger.debug("decode context [" + context + "] finish.");
		}
		return context;
	}
}
