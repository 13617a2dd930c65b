/*
 * Converts between raw message bytes and CompositeData trees with the standard CBSI package
 * converter, re-encodes text between character sets, and builds failure responses.
 * platformErrorHead copies routing and transaction fields from a request into a fresh SYS_HEAD
 * marked as failed. It reads each field through getField, which wraps every value with createField
 * as a string field. Each method creates its own converter and config, and instances hold no
 * fields.
 */
package com.dc.esb.util;

import com.dc.eai.config.IOConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.NewOutputPacket;
import com.dc.eai.conv.packconv.StandardCBSIPackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.UnsupportedEncodingException;

public class NewConvertUtil {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(NewConvertUtil.class);
	
	public NewConvertUtil(){
	}
	
	
	public CompositeData unpack(byte[] req){
		StandardCBSIPackageConverter pack = new StandardCBSIPackageConverter();
		CompositeData reqcd = new CompositeData();
		InputPacket in = new InputPacket(req);
		
		// A default IOConfig is used; the converter fills reqcd in place, and reqcd is returned as
		// filled.
		pack.unpack(in, reqcd , new IOConfig());
		return reqcd;
	}
	
	public byte[] pack(CompositeData reps){
		StandardCBSIPackageConverter pack = new StandardCBSIPackageConverter();
		NewOutputPacket out = new NewOutputPacket();
		pack.pack(out, reps, new IOConfig());
		// Only the first getOffset() bytes of the packet buffer are copied, giving an array of
		// exactly that length.
		byte[] bytes = new byte[out.getOffset()];
		System.arraycopy(out.getBuff(), 0, bytes, 0, out.getOffset());
		return bytes;
	}
	
	
	public byte[] convertEncoding(byte[] in, String sourceEncoding, String destEncoding){
		
		byte[] converData = null;
		try {
			// The text is decoded and re-encoded through a String. trim() drops leading and
			// trailing characters up to U+0020, so "AB  " comes out as two bytes.
			String temp = new String(in,sourceEncoding);
			log.debug("-----转换成"+sourceEncoding+"的数据"+" in-->>" + temp );
			converData = temp.trim().getBytes(destEncoding);
			log.debug("-----转换成"+destEncoding+"的数据"+" in-->>" + new String(converData,destEncoding) );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("--编码转换异常-->>"+e);
			}
			
		}
		// Null is returned when either encoding name is unsupported, because the exception is only
		// logged.
		return converData;
	}
	
	/**
	 * The result holds only SYS_HEAD. Its RET array has one struct with the code and message, and
	 * RET_STATUS is "F". The other fields copy the request's values, each becoming an empty string
	 * when the field is absent or date is null.
	 */
	public CompositeData platformErrorHead(CompositeData date,String errCode, String errMsg) {
		CompositeData cd = new CompositeData();
		CompositeData retcd = new CompositeData();
		CompositeData syshead = new CompositeData();
		Array array = new Array();
		retcd.addField("RET_CODE", createField(errCode));
		retcd.addField("RET_MSG", createField(errMsg));
		array.addStruct(retcd);
		syshead.addArray("RET", array);
		syshead.addField("RET_STATUS", createField("F"));
		syshead.addField("BRANCH_ID", getField(date, "BRANCH_ID"));
		syshead.addField("SOURCE_BRANCH_NO", getField(date, "SOURCE_BRANCH_NO"));
		syshead.addField("DEST_BRANCH_NO", getField(date, "DEST_BRANCH_NO"));
		syshead.addField("MESSAGE_TYPE", getField(date, "MESSAGE_TYPE"));
		syshead.addField("MESSAGE_CODE", getField(date, "MESSAGE_CODE"));
		syshead.addField("TRAN_DATE", getField(date, "TRAN_DATE"));
		syshead.addField("TRAN_TIMESTAMP", getField(date, "TRAN_TIMESTAMP"));
		syshead.addField("SEQ_NO", getField(date, "SEQ_NO"));
		syshead.addField("SERVICE_CODE",getField(date, "SERVICE_CODE"));
		cd.addStruct("SYS_HEAD", syshead);
		return cd;
	}
	
	public Field createField(String value)
	{
		if(value==null) value="";
		// The declared length is the character count, e.g. 5 for "E0001", and 0 for a null value
		// turned into "".
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
		Field f = new Field(fa);
		f.setValue(value);
		return f;
	}
	
	public Field getField(CompositeData data, String fieldName){
		String value = "";
		if (null == data && log.isErrorEnabled()) {
			log.error("传入CompositeData类型的数据为null！");
		}
		// A null data is only logged, the lookup is skipped, and an empty string field is
		// returned. A missing field or a null value also gives "", while any other value goes
		// through toString().
		Field fld = null == data ? null : data.getField(fieldName);
		if (null != fld && null != fld.getValue()) {
			value = fld.getValue().toString();
		}
		return createField(value);
	}
}
