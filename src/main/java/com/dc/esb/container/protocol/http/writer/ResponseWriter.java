/*
 * Writes a reply message into a servlet response. It sets content type and charset unless
 * Content-Type is already present, adds the config headers, then copies either stored input or the
 * byte form of the message.
 */
package com.dc.esb.container.protocol.http.writer;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.interfs.InputStore;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

public class ResponseWriter extends AbstractHttpWriter
{
	private static MyLog log = MyLogHelper.getFactory().getLog(ResponseWriter.class);
	private HttpServletResponse response;

	public ResponseWriter(HttpServletResponse response)
	{
		this.response = response;
	}

	public void write(Object obj, HTTPBaseConfig config) throws Exception
	{
		// Passes null properties, so an InputStore message takes the toBytes branch.
		write(obj, config, null);
	}
	public void write(Object obj, HTTPBaseConfig config, Properties context) throws Exception
	{
		// The charset is set only inside this check, so a response that already has Content-Type
		// keeps its charset.
		if (!response.containsHeader("Content-Type"))
		{
			//	设内容类型
			String contentType = config.getContentType();
			if (contentType != null)
			{
				response.setContentType(contentType);
			}

			//设字符集
			response.setCharacterEncoding(config.getEncoding());
		}
		
		//设头属性
		if (config.getHeaders() != null && !config.getHeaders().isEmpty())
		{
			for (Iterator<Map.Entry<String, String>> iter = config.getHeaders()
				.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<String, String> entry = iter.next();
				response.addHeader(entry.getKey(), entry.getValue());
			}
		}
		//写内容
		if (obj instanceof InputStore && context != null)
		{
			InputStore store = (InputStore)obj;
			String refid = context.getProperty("inputReferenceID");
			InputStream in = store.read(refid);
			try
			{
				// Copies in chunks of up to 1024 bytes until read returns -1.
				byte[] buffer = new byte[1024];//缓冲区，每次最大读取数据量
				int count;
				while ((count = in.read(buffer)) !=-1)
				{
					response.getOutputStream().write(buffer, 0, count);
				}
			}
			finally
			{
				// The stream is closed, the reference deleted and the store closed whether or not
				// the copy completed.
				try
				{
					in.close();
				}
				finally
				{
					try
					{
						store.deleteRecerence(refid);
					}
					finally
					{
						store.close();
					}
				}
			}
		}
		else
		{
			byte[] content = toBytes(obj, config.getEncoding());
			response.getOutputStream().write(content);
		}
	}
}
