/*
 * Extracts the text between a begin tag and an end tag from a String or byte array, working on
 * bytes in a given encoding (UTF-8 by default). getMiddleContext finds the end tag with
 * StringOffsetUtil.indexOf, then uses the backward indexOf to find the last begin tag that ends
 * before it, and decodes the bytes between the two. For "<a><a>x</a>" with tags "<a>" and "</a>",
 * the end tag is at 7, the chosen begin tag is at 3, and the result is "x".
 */
package com.dc.esb.container.util.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringOffsetReverseUtil {

	private  static String ENCODE_UTF8 = "utf-8";
	
	
	public static String getMiddleContext( Object originalData, String strBeginTag, String strEndTag ) {
		return getMiddleContext( originalData, strBeginTag, strEndTag, ENCODE_UTF8);
		
	}
	
	
	public static String getMiddleContext( Object originalData, String strBeginTag, String strEndTag, String encoding ) {
		
		byte objByte[] = null;
		byte byteBeginTag[] = null;
		byte byteEndTag[] = null;
		try {
			if( originalData instanceof String )
				objByte = ((String) originalData).getBytes(encoding);
			else if( originalData instanceof byte[] )
				objByte = (byte[]) originalData;
			byteBeginTag = strBeginTag.getBytes(encoding);
			byteEndTag = strEndTag.getBytes(encoding);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown encoding is reported and yields null rather than an exception.
			return null;
		}
		
		// first end tag, then the last begin tag before it
		int idxClose = StringOffsetUtil.indexOf(objByte, byteEndTag);
		int idx = indexOf(objByte, byteBeginTag, idxClose);
		
		String context = null;
		// If idxClose is negative, the backward search returns -1 for a non-empty begin tag, so a
		// missing end tag gives null.
		if( idx != -1 && idx < idxClose) {
			context = new String( objByte, idx+byteBeginTag.length, idxClose-(idx+byteBeginTag.length), Charset.forName(encoding) );
		}
		
		return context;
	}
		
	public static int indexOf(byte[] source, byte[] target,  int toIndex ) {
		return indexOf(source, 0, source.length,  target, 0, target.length, toIndex);
	}
	

	/**
	 * Returns the start of the last occurrence of target that ends before toIndex, scanning
	 * backwards for the target's last byte. With source "ABAB", target "AB" and toIndex 3, the
	 * match at 2 would reach index 3, so the result is 0; with toIndex 4 it is 2.
	 */
	public static int indexOf(byte[] source, int sourceOffset, int sourceCount,
			byte[] target, int targetOffset, int targetCount, int toIndex) {
	
	if( toIndex < 0)  {
		return targetCount == 0 ? sourceCount : -1;
	}
		
	if (toIndex < targetCount) return -1;
		
    if (targetCount == 0) {
        return sourceCount;
    }

    if (sourceOffset + sourceCount < toIndex) {
        toIndex = sourceOffset + sourceCount;
    }

    byte first  = target[targetOffset + targetCount -1 ];
    int max = sourceOffset + targetCount - 1;

    /* Look backwards for the last byte of the target. */
    for (int i = toIndex - 1; i >= max; i-- ) {
        if (source[i]  != first) {
            while (--i >= max && source[i] !=  first);
        }

        /* Found last byte, now look at the rest of the target */
        if (i >= max) {
            int j = i - 1;
            int end = i - targetCount;
            // Compares the remaining target bytes right to left; j reaches end only if every one
            // of them matches.
            for (int k = targetOffset + targetCount - 2; j > end && source[j] == target[k];j--, k--);

            if (j == end) {
                /* Found whole target. */
                return end + 1;
            }
        }
        
    }

    return -1;
}
	
}
