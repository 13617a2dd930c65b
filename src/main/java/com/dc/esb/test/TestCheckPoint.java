/*
 * Captures one incoming message from the context and records whether it belongs to a multi-message
 * batch, its position in the batch and the batch size. check is the only method that sets these
 * fields, so it must run before the getters. Until then the getters report a single package with
 * null content and zero count and serial.
 */
package com.dc.esb.test;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.multipkg.CheckPoint;

import java.io.IOException;
import java.io.Serializable;

public class TestCheckPoint implements CheckPoint<byte[]>,Serializable{

	private byte[] content = null;
	private boolean isSinglePackage = true;
	private int pkgCount = 0;
	private int pkgSerial = 0;
	
	
	@Override
	public void check(IBaseContext context) throws IOException {
		
		// A byte array stored under "originalData" is used as is, and a String is encoded as
		// UTF-8. Anything else, null included, fails with IOException.
		Object originalData = context.getLocalizedValue("originalData"); 
		
		if(originalData instanceof byte[]){
			content = (byte[])originalData;
		}else if(originalData instanceof String){
			content = String.valueOf(originalData).getBytes("UTF-8");
		}
		else{
			throw new IOException("Only byte array or string is supported for multi-package function!");
		}
		//检查当前报文是否处于多个报文打包状态 0x20
		if(content[10] == (byte)0x20){
			isSinglePackage = false;
			//第12个字节：当前报文序号
			pkgSerial = (int)content[11];
			//第13个字节：报文总数
			pkgCount = (int)content[12];
		}
		
		
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	@Override
	public int getPkgCount() {
		return pkgCount;
	}

	@Override
	public int getPkgSerial() {
		return pkgSerial;
	}

	@Override
	public boolean isSinglePackage() {
		return isSinglePackage;
	}
	
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("<Check Point>\n\t");
		sb.append("PKGCOUNT  = "+ pkgCount + "\n\t");
		sb.append("PKGSERIAL = "+ pkgSerial + "\n\t");
		sb.append("SINGLEPKG = "+ isSinglePackage + "\n\t");
		sb.append("CONTENTLEN = "+ (content == null? 0:content.length));	
		return sb.toString();
	}

}
