/*
 * Computes a file's fingerprint as its MD5 digest in hex, reading the whole file through a stream.
 */
package com.dc.esb.container.verify;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The MD5 digest of the file, in hex.
 */
public class MD5FingerPrintVerify implements IFingerPrintVerify{
	private static final MyLog    log     = MyLogHelper.getFactory().getLog(MD5FingerPrintVerify.class);
	@Override
	public String evaluate(File source) {
		// Returned as the empty string when the file cannot be opened or read; that error is
		// logged rather than thrown.
		String result = "";
		FileInputStream fileIn = null;
		
		try{
			fileIn = new FileInputStream(source);
			// The digest is 32 lowercase hex characters.
			result = DigestUtils.md5Hex(fileIn);
		}catch(Exception e){
			if(log.isErrorEnabled())
				log.error("文件："+source+"的md5值计算失败",e);
		}finally{
			if(fileIn != null )
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return result;
	}

}
