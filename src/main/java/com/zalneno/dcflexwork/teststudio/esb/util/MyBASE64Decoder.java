package com.zalneno.dcflexwork.teststudio.esb.util;

import java.io.IOException;
import java.util.Base64;

/**
 * 数据服务报文内容的 BASE64 解码; 忽略换行等非编码字符
 */
public class MyBASE64Decoder {
	public byte[] decodeBuffer(String data) throws IOException {
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet;
			// malformed input becomes an IOException.
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
