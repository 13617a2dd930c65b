/*
 * Packs a context's string stack in front of a message and splits such bytes apart again. attache
 * writes each stack element as UTF-8 after a 6-character length header. It then puts a 9-character
 * length header over the whole stack block. detach reads both headers back as decimal text and
 * returns the stack list with the remaining message bytes.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TCPContextHelper {

	private static final MyLog log = MyLogHelper.getFactory().getLog(TCPContextHelper.class);
	private static final int _elemHeadLen = 6;
	private static final int _stackHeaderLen = 9;
		
	public static byte[] attache(IBaseContext context, byte[] message) {
		ITransferableContext c = (ITransferableContext)context;
		
		// The stack is pushed at most once here; a context already pushed is sent as it stands.
		if(!c.isPushed())
			c.pushStack();
		
		List<String> stack = c.getStack();
		
		byte[] ret = null;
		try {
			for(String elem:stack) {
				ret = ByteUtil.joint(ret,
						ByteUtil.addLenHeader( elem.getBytes("UTF-8"), _elemHeadLen ));
			}
		} catch ( UnsupportedEncodingException e ) {
			//理论上不可能触发
			e.printStackTrace();
		}

		// 增加CONTEXT栈信息的长度头
		ret = ByteUtil.addLenHeader(ret, _stackHeaderLen);
		// 附加原始报文
		ret = ByteUtil.joint(ret, message);
		
		return ret;
	}
	
	/**
	 * Returns a two-element array, with the List<String> stack at index 0 and the message bytes at
	 * index 1. For example, "000000010" + "000004" + "abcd" + "hi" gives the stack ["abcd"] and
	 * the message "hi". A header that is not digits makes parseInt throw NumberFormatException.
	 */
	public static Object[] detach(byte[] bytes) {
		if ( bytes == null || bytes.length < _stackHeaderLen )
			throw new IllegalArgumentException( "Message too short to contain context stack header" );
		// 栈描述字节数组长度,9位
		int stackLen = Integer.parseInt( new String( bytes, 0, _stackHeaderLen ) );
		// Checking against the bytes after the header keeps both _detachStack and _detachMsg
		// inside the array.
		if ( stackLen < 0 || stackLen > bytes.length - _stackHeaderLen )
			throw new IllegalArgumentException( "Invalid context stack length: " + stackLen );
		// 栈描述
		List<String> stack = _detachStack( bytes, _stackHeaderLen, stackLen );
		// 报文描述
		byte[] msg = _detachMsg( bytes, _stackHeaderLen + stackLen );
		
		Object[] ret = new Object[2];
		ret[0] = stack;
		ret[1] = msg;
		
		return ret;
	}
		
	
	private static byte[] _detachMsg(byte[] bytes, int pos){
		// When the stack block ends the array, the message is an empty array.
		byte[] ret = new byte[bytes.length - pos];

		System.arraycopy(bytes, pos, ret, 0 , ret.length);
		
		if(log.isDebugEnabled()){
			try {
				log.debug("Detached message of:\n[" + new String(ret,"UTF-8") + "]");
			} catch ( UnsupportedEncodingException e ) {}
		}
		return ret;
	}

	private static List<String> _detachStack( byte[] bytes, int start, int len ) {
		List<String> stack = new ArrayList<String>();
		int end = start + len;
		// The loop bound is end, so the position is compared with the stack's end offset.
		for ( int pos = start, elemLen; pos < end; ) {
			if ( end - pos < _elemHeadLen )
				throw new IllegalArgumentException( "Truncated context stack element header at " + pos );
			// 单个元素长度
			elemLen = Integer.parseInt( new String( bytes, pos, _elemHeadLen ) );
			pos += _elemHeadLen;
			// Rejects an element length that runs past the stack block, so no element can read
			// into the message bytes.
			if ( elemLen < 0 || elemLen > end - pos )
				throw new IllegalArgumentException( "Invalid context stack element length: " + elemLen );
			// 单个元素
			stack.add( new String( bytes, pos, elemLen, Charset.forName( "UTF-8" ) ) );
			pos += elemLen;
		}
		if(log.isDebugEnabled())
			log.debug("Detached " + stack.size() + " elements into stack!");
		return stack;
	}
}
