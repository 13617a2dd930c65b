/*
 * Builds the byte payload that an asynchronous exchange stores under the localized key
 * "originalData". For a through flow, the payload comes from the original object held in the
 * context. Otherwise, outside integrated mode, the service data object is saved with a conversion
 * header. `translateToOriginalData` then frames the payload as a 4-byte length, the payload
 * itself, and the serialized delocalized property map. When no payload can be produced, error
 * ESB-E-000001 is set on the context and the data is returned unchanged. `start` and `stop` only
 * flip a plain flag.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.messageserver.util.FormatHeaderUtilExt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class RecordAsynInfoSerice implements IBaseService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(RecordAsynInfoSerice.class);
	private boolean isStarted = false;

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		ITransferableContext transContext = (ITransferableContext) context;
		String flowName = transContext.getDelocalizedValue("flowname");
		boolean isThrough = AdaptorHelper.checkThrough(flowName);
		// Integrated mode is on only when the system property is exactly "true"; any other value
		// or an absent property means false.
		boolean integrated = "true".equals(System.getProperty("com.dc.inout.integrated")) ? true : false;
		byte[] bytes = null;
		if (isThrough) {
			Object originalData = ContextDataHelper.drawOriginalObject(transContext);
			// A through flow with no original object yields an empty array rather than null, so it
			// always reaches the storing branch.
			bytes = (originalData == null) ? new byte[0] : ObjectHelper.objectToByteArray(originalData);
		} else if (!integrated) {
			try {
				// An IOException here leaves bytes null, and because integrated is false on this
				// branch, the call ends in the error path.
				bytes = (data == null) ? null : DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// In integrated mode a non-through flow reaches here with bytes still null and is stored
		// with an empty payload; every other path needs non-null bytes.
		if ((integrated && !isThrough) || bytes != null) {
			Map mapDelocal = context.getDelocalizedValues();
			// Replacing null with an empty array gives integrated non-through messages a zero
			// length prefix followed directly by the property bytes.
			bytes = translateToOriginalData(bytes == null ? new byte[0] : bytes, mapDelocal);
			context.setLocalizedValue("originalData", bytes);
			return data;
		}
		// The message names whichever conversion was attempted: the data object for a non-through
		// flow, the original object for a through flow.
		String message = "Can not convert " + (!isThrough ? "IServiceDataObject" : "OriginalDataObject") + " to bytes. ESBClient sending data failed";
		log.error(message);
		AdaptorHelper.setError(context, "ESB-E-000001", message);
		return data;
	}

	@SuppressWarnings("rawtypes")
	private byte[] translateToOriginalData(byte[] bytes, Map props) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int originalLen = bytes.length;
		FormatHeaderUtilExt format = new FormatHeaderUtilExt();
		try {
			out.write(intToByteArray(originalLen));
			out.write(bytes);
			byte[] prop = format.map2bytes(props);
			out.write(prop);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.isStarted = true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.isStarted = false;
	}

	/**
	 * Always returns four bytes, filling only as many low-order bytes as the value needs, in
	 * big-endian order. For 300 (0x12C), numberOfLeadingZeros is 23, so byteNum is (40-23)/8 = 2,
	 * giving 00 00 01 2C. For 0, byteNum is 1 and all four bytes are 0.
	 */
	private static byte[] intToByteArray(int integer) {
		int byteNum = (40 - Integer.numberOfLeadingZeros(integer < 0 ? ~integer : integer)) / 8;
		byte[] byteArray = new byte[4];
		for (int n = 0; n < byteNum; n++)
			byteArray[3 - n] = (byte) (integer >>> (n * 8));

		return byteArray;
	}

	/**
	 * Reads four bytes big-endian starting at offset, so offset+4 must not exceed b.length. For
	 * example, 00 00 01 2C gives 300.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}
	
	
	public static void main(String[] args) {
		int i = 4;
		// 200000000 has 4 leading zeros, so byteNum is (40-4)/8 = 4, and the printed length is 4,
		// the array's fixed size.
		System.out.println(intToByteArray(200000000).length);

	}
}
