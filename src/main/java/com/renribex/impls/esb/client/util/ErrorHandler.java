/*
 * Captures a throwable's printed stack trace as bytes by printing it through a PrintStream into an
 * in-memory buffer.
 */
package com.renribex.impls.esb.client.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ErrorHandler
{
	private static MyLog log = MyLogHelper.getFactory().getLog(ErrorHandler.class);
	public static byte[] getStackInfo(final Throwable e){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream outStream = new PrintStream(out);
		// This writes the throwable, its frames and its cause chain into the buffer, using the
		// platform default charset.
		e.printStackTrace(outStream);
		// The bytes are taken before the close, and a close failure is ignored, so the trace is
		// still returned.
		byte[] info = out.toByteArray();
		try{
			out.close();
		}catch(IOException ioe){}
		return info;
	}
}
