/*
 * Turns a two-byte length prefix into the body length by subtracting the prefix's own two bytes,
 * so a prefix value of 10 yields 8. Null input, any size other than two bytes, or a value under 2
 * is logged and yields 0.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.util.IntByteConvertor;

public class HexBytesDecode implements ILengthDecode {
	private static MyLog log = MyLogHelper.getFactory().getLog(HexBytesDecode.class);
	
	public HexBytesDecode(){
		
	}

	@Override
	public int decode(byte[] bytes) {
		if(bytes == null || bytes.length != 2) {
			log.error("bytes of length cannot decode to int value.");
			return 0;
		} else {
			int length = IntByteConvertor.bytes2Short(bytes,0);
			if(length < 2) {
				log.error("invalid length prefix value: " + length);
				return 0;
			}
			// 减去2字节长度前缀本身
			return length - 2;
		}
	}

}
