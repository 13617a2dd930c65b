package com.zalneno.dcflexwork.teststudio.esb.util;

import java.util.Base64;

/**
 * 数据服务报文内容的 BASE64 编码
 */
public class MyBASE64Encoder {
	public String encode(byte[] data) {
		// Output is broken into lines of at most 76 characters separated by CRLF.
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
