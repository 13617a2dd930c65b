/*
 * Converts a message body to bytes for the request and response writers that extend it.
 */
package com.dc.esb.container.protocol.http.writer;

import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.io.Serializable;

public abstract class AbstractHttpWriter {
	/**
	 * A byte[] comes back as the same array, a String is encoded in the given charset and other
	 * Serializable objects go through ObjectHelper; null or anything else throws IOException.
	 */
	protected byte[] toBytes(Object content, String encoding) throws IOException
	{
		byte[] bytes = null;
		if (content instanceof byte[])
		{
			bytes = (byte[])content;
		}
		else if (content instanceof String)
		{
			bytes = ((String)content).getBytes(encoding);
		}
		else
		{
			if (content instanceof Serializable)
			{
				bytes = ObjectHelper.objectToByteArray(content);
			}
			else
			{
				throw new IOException("Invalid data type: " + content);
			}
		}
		return bytes;
	}
}
