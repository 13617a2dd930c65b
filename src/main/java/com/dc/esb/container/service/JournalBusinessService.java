/*
 * Takes the raw bytes in originalData, splits them into a property block and an optional body, and
 * hands both to the journal-log sender. Depending on the sender's result, originalData is then
 * replaced by the text success or faild. A first type other than 1 gives faild without sending,
 * and the data object always passes through unchanged.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.journallog.impls.SendjournalLogFactory;
import com.dc.esb.proxyservice.utils.ByteUtils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class JournalBusinessService implements IBusinessService {

	private static MyLog log =  MyLogHelper.getFactory().getLog(JournalBusinessService.class);
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context) throws InvokeException {
		Object obj = context.getLocalizedValue("originalData");
		byte[] msg = null;
		if (obj instanceof byte[]){
			msg = (byte[])obj;
		}
		//报文格式：类型(4字节) 属性区长度(4字节) 属性内容，之后可选 类型(4字节) 长度(4字节) 报文体

		byte[] bufType = new byte[4];
		// The first four bytes hold the record type, decoded by ByteUtils.readInt; only type 1
		// carries a property block.
		System.arraycopy(msg, 0, bufType, 0, 4);
		int dataType = ByteUtils.readInt(bufType);
		if (dataType == 1){
			byte[] middlelength_b = new byte[4];
			if(msg.length<4){
				log.isErrorEnabled();
				log.error("invalid bufData=============="+"Size="+msg.length);
			}
			System.arraycopy(msg, 4, middlelength_b, 0, 4);
			// M, the length of the property block, which starts at offset 8.
			int middlelength = ByteUtils.readInt(middlelength_b);
			byte[] middle = new byte[middlelength];
			System.arraycopy(msg, 8, middle, 0, middle.length);
			
			Properties props = getPropertiesFromByte(middle);
			//读到body 部分
			byte[] mesData = null;
			// Bytes beyond the property block form an optional second header, and a body is read
			// only when its type is 2.
			if (msg.length > 8+middle.length){
				byte[] bufType1 = new byte[4];
				System.arraycopy(msg, 8+middle.length, bufType1, 0, 4);
				int dataType1 = ByteUtils.readInt(bufType1);
				if (dataType1 == 2){
					byte[] middlelength_b1 = new byte[4];
					if(msg.length<4){
						log.isErrorEnabled();
						log.error("invalid bufData=============="+"Size="+msg.length);
					}
					System.arraycopy(msg, 8+middle.length+4, middlelength_b1, 0, 4);
					int middlelength1 = ByteUtils.readInt(middlelength_b1);
					// The body is everything after both 8-byte headers and both declared lengths,
					// starting at 16+M+N; a 40-byte message with M=10 and N=0 gives a 14-byte body
					// from offset 26.
					mesData = new byte[msg.length-4-4-4-4-middlelength-middlelength1];
					System.arraycopy(msg, 16+middlelength+middlelength1, mesData, 0, mesData.length);
				}
			}
			
			// mesData stays null when there is no type-2 section and is passed to the sender as
			// null.
			boolean result = SendjournalLogFactory.getSendjournalLog().sendJournalLog(mesData, props);
			if (result){
				ContextDataHelper.injectOriginalData(context, "success");
				return sdo;
			}else{
				ContextDataHelper.injectOriginalData(context, "faild");
				return sdo;
			}
		}else{
			ContextDataHelper.injectOriginalData(context, "faild");
			return sdo;
		}
	}
	private final String SPLIT_STR = ":@3#";
	private int split_str_length = SPLIT_STR.length();
	private Properties getPropertiesFromByte(byte[] middle){
		if (null == middle){
			return null;
		}
		// Decoded with the platform default charset.
		String ss = new String(middle);
		// Entries are separated by @#, and each splits at its first :@3# into key and value, so
		// every entry must contain that separator.
		String[] kvs = ss.split("@#");
		
		Properties p = new Properties();
		for(String s:kvs)
		{
			String k = s.substring(0, s.indexOf(SPLIT_STR));	
			String v = s.substring(s.indexOf(SPLIT_STR)+split_str_length);
			p.setProperty(k, v);	
		}
		return p;
	}
	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public void start() throws ServiceMaintainException {
		started.set(true);
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started.set(false);
	}
	/**
	 * Starts false, so isStarted reports false until start is called; AtomicBoolean lets the flag
	 * be read and changed from different threads.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
}
