/*
 * Converts messages between raw bytes and CompositeData with StandardCBSIPackageConverter and a
 * new default IOConfig, re-encodes byte arrays between charsets, and builds a failure reply.
 * platformErrorHead copies routing and transaction fields from a request into a SYS_HEAD struct
 * with RET_STATUS "F" and one RET entry, using createField and getField for every string field.
 * Each call creates its own converter, and instances keep no state beyond the shared logger.
 */
package com.dc.esb.monitor.impls.util;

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

	/**
	 * 获取解包后的cd数据
	 * @param req 消息
	 * @return 解包后的cd数据
	 */
	public  CompositeData unpack(byte[] req) {
		StandardCBSIPackageConverter pack = new StandardCBSIPackageConverter();
		CompositeData reqcd = new CompositeData();
		InputPacket in = new InputPacket(req);
		pack.unpack(in, reqcd, new IOConfig());
		return reqcd;
	}
	/**
	 * 将cd数据打包返回字节数组
	 * @param reps
	 * @return 组package的字节数组
	 */
	public byte[] pack(CompositeData reps){
		StandardCBSIPackageConverter pack = new StandardCBSIPackageConverter();
		NewOutputPacket out = new NewOutputPacket();
		pack.pack(out, reps,new IOConfig());
		// Only the first getOffset() bytes of the output buffer are returned; e.g. an offset of
		// 120 yields a 120-byte array however large getBuff() is.
		byte [] bytes=new byte[out.getOffset()];
		System.arraycopy(out.getBuff(), 0, bytes, 0, out.getOffset());
		return bytes;
	}

	/**
	 * 编码转换
	 * @param in
	 * @param sourceEncoding
	 * @param destEncoding
	 * @return
	 */
	public  byte[] convertEncoding(byte[] in,
			String sourceEncoding, String destEncoding){
		byte[] converData = null;
		
		String temp;
		try {
			temp = new String(in, sourceEncoding);
			log.debug("-----转换成" + sourceEncoding +"的数据 in-->>"+temp);
			// trim() removes leading and trailing characters up to U+0020, such as padding spaces,
			// before re-encoding.
			converData = temp.trim().getBytes(destEncoding);
			log.debug("-----转换成" + destEncoding +"的数据 in-->>"+new String(converData, destEncoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("--编码转换异常-->>"+e);
			}
		}
		// Stays null when either charset name is unsupported.
		return converData;
	}
	
	
	/**
	 * 平台返回的错误码
	 * @param date	端上送的reqcd数据
	 * @param errCode	错误码
	 * @param errMsg	错误信息
	 * @return	cd数据
	 */
	public CompositeData platformErrorHead(CompositeData date,String errCode,String errMsg){
		//CompositeData数据
		CompositeData cd = new CompositeData();
		CompositeData retcd = new CompositeData();
		CompositeData syshead = new CompositeData();
		Array array = new Array();
		
		//生成data数据
		retcd.addField("RET_CODE", createField(errCode));
		// The single RET entry holds the caller's code and message; null values become empty
		// strings through createField.
		retcd.addField("RET_MSG", createField(errMsg));
		array.addStruct(retcd);
		
		syshead.addArray("RET", array);
		syshead.addField("RET_STATUS", createField("F"));
		
		// These fields are read from the top level of date; any that are absent or null become
		// empty strings.
		syshead.addField("BRANCH_ID", getField(date, "BRANCH_ID"));
		syshead.addField("SOURCE_BRANCH_NO", getField(date, "SOURCE_BRANCH_NO"));
		syshead.addField("DEST_BRANCH_NO", getField(date, "DEST_BRANCH_NO"));
		syshead.addField("MESSAGE_TYPE", getField(date, "MESSAGE_TYPE"));
		syshead.addField("MESSAGE_CODE", getField(date, "MESSAGE_CODE"));
		syshead.addField("TRAN_DATE", getField(date, "TRAN_DATE"));
		syshead.addField("TRAN_TIMESTAMP",  getField(date, "TRAN_TIMESTAMP"));
		syshead.addField("SEQ_NO",  getField(date, "SEQ_NO"));
		syshead.addField("SERVICE_CODE",  getField(date, "SERVICE_CODE"));
		
		cd.addStruct("SYS_HEAD", syshead);
		
		return cd;
	}
	
	public Field createField(String value){
		if(value == null){
			value ="";
		}
		// The declared length is the string's char count, so a null or empty value gives a
		// zero-length string field.
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
		Field f = new Field(fa);
		f.setValue(value);
		return f;
	}
	public Field getField(CompositeData data , String fieldName){
		String value = "";
		if(null==data && log.isErrorEnabled()){
			log.error("传入CompositeData类型的数据为null！");
		}
		Field fld = data.getField(fieldName);
		
		// A missing field or null value keeps the empty default; any other value is stored through
		// toString().
		if(null != fld && null != fld.getValue()){
			value = fld.getValue().toString();
		}
		
		return createField(value);
	}
}
