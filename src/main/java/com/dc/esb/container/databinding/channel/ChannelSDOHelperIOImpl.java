/*
 * Converts service data objects to and from bytes with standard Java object serialisation,
 * ignoring the passed properties. save writes the object into an in-memory stream and returns its
 * bytes; load reads one object back from such bytes. Both close their streams in finally blocks.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.esb.container.core.data.ISDOHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class ChannelSDOHelperIOImpl implements ISDOHelper {
	
	static  MyLog logger = MyLogHelper.getFactory().getLog(ChannelSDOHelperIOImpl.class);
	
	@Override
	public IServiceDataObject load(byte[] bytes, Properties props) throws IOException {
		IServiceDataObject sdo = null;
		// Null input skips reading, and load returns null.
		if(bytes != null){
			 InputStream in=new ByteArrayInputStream(bytes);
			
				ObjectInputStream oi=new ObjectInputStream(in);
				try {
					sdo=(IServiceDataObject)(oi.readObject());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				finally{
					oi.close();
					in.close();
				}
			
			
			
		}
		if(logger.isInfoEnabled()){
			logger.info("generate SDO Object finish["+sdo+" ]");
		}
		return sdo;
	}
	
	@Override
	public byte[] save(IServiceDataObject data, Properties props) throws IOException {
		byte[] d =null;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream ot=new ObjectOutputStream(out);
			try {
				ot.writeObject(data);
			// The object stream is flushed before toByteArray so its buffered serialised data is
			// included in the result.
			ot.flush();
			
			out.flush();
			d=out.toByteArray();
			} finally{
				ot.close();
				out.close();
			}
			
			
		
		
		if(logger.isInfoEnabled()){
			logger.info("generate SDO bytes finish ["+d+"]");
		}
		return d;
	}

	
}
