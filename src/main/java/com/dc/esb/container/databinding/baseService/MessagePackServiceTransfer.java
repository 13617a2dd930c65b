/*
 * Packs the service data into an outgoing message. It looks up a packer for the source and target
 * ids through the packer manager, calls either the context-aware pack or the byte-returning pack,
 * and stores the resulting bytes in the context as original data for later steps. Any exception,
 * or a missing packer, is reported as an error on the context and the data is returned. start and
 * stop only switch an atomic flag.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.util.common.TimeUtil;
import com.dc.governance.metadata.impls.manager.PackerManagerBasedContainerdLoader;
import com.dc.governance.metadata.interfaces.manager.IPackerManager;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IPackerExtends;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * 组包服务
 * </p>
 */
public class MessagePackServiceTransfer implements IBaseService
{

	// 日志
	private static MyLog log = MyLogHelper.getFactory().getLog(MessagePackServiceTransfer.class);	
	// 服务运行状态
	private AtomicBoolean isStarted = new AtomicBoolean();
	
	public MessagePackServiceTransfer()	{}

	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException
	{
		try
		{
			// If the context has no original bytes, building the String throws and the catch below
			// reports it.
			byte[] originalData = (byte[]) context.getLocalizedValue("originalData");
			data.set("/sdoroot/testTuxe", new String(originalData, "utf-8"));
			
			TimeUtil tu = null;	
			if (log.isInfoEnabled()) {	
				tu = new TimeUtil();
				tu.startRec();
			}
			String sourceMetaNodeID = AdaptorHelper.getSourceID(context);
			String targetID;
			targetID = AdaptorHelper.getTargetID(context);
			targetID +="123"; 

			IPacker packer = null;
			IPackerManager packerManager = PackerManagerBasedContainerdLoader
					.getInstance();
			packer = packerManager.getServiceSystemPacker(sourceMetaNodeID,
					targetID);
			// Without a packer nothing is packed, and the context's original data is left as it
			// was.
			if (packer == null) {
				AdaptorHelper.setError(context, "ESB-E-000047",
				"instance of IPacker is null!");
				return data;
			}

			byte[] message = null;
			// Extended packers receive the context as well as the data; plain packers return the
			// message bytes.
			if (packer instanceof IPackerExtends) {
				IPackerExtends extenPacker = (IPackerExtends) packer;
				extenPacker.pack(data, context);
			} else {
				message = packer.pack(data);
			}
			if (log.isDebugEnabled()) {
				System.out.println("报文转化组包生成的报文:"+ProtocolUtil.printToHex(message));
			}
			// The packed bytes replace the context's original data.
			ContextDataHelper.injectOriginalData(context, message);
			if(log.isInfoEnabled()){
				tu.endRec();
				log.info(tu.output("组包服务 "));	
			}
		}
		catch(Exception  e)
		{
			e.printStackTrace();
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			AdaptorHelper.setError(context, "ESB-E-000047", String.valueOf(e.getMessage()));
		}
		return data;
	}

	/**
	 * Each byte becomes two characters, high nibble first, so the output is twice the input
	 * length. Masking with 0x0f drops sign extension: byte -1 gives (-1 >> 4) & 0x0f = 15 and -1 &
	 * 0x0f = 15, so both indexes are 15.
	 */
	public String Bytes2HexString(byte[] b) {
		byte[] buff = new byte[2 * b.length];
		for (int i = 0; i < b.length; i++) {
			buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
			buff[2 * i + 1] = hex[b[i] & 0x0f];
		}
		return new String(buff);
	}
	private static final byte[] hex = "0123456789ABCDEF".getBytes();
	public boolean isStarted()
	{
		return isStarted.get();
	}

	public void start() throws ServiceMaintainException
	{		
		// compareAndSet makes repeated start calls change the state and log only once.
		if(isStarted.compareAndSet(false, true))
		{			
			if (log.isDebugEnabled()) {			
				log.debug("start base service with name [ServiceIdentifyService] finished...");			
			}			
		}
	}

	public void stop() throws ServiceMaintainException
	{
		if(isStarted.compareAndSet(true, false))
		{			
			if (log.isDebugEnabled()) {			
				log.debug("stop base service with name [ServiceIdentifyService] finished...");			
			}			
		}

	}

}
