/*
 * Builds and takes apart ISO 8583 messages by way of SDO trees. assemble reads a meta SDO and a
 * rule file. It packs the header fields into a fixed-width byte header, then sets each body field
 * using the type and length that the rule file gives for that field index. disassemble does the
 * reverse: it slices the header at the same offsets and copies the present fields into a fresh
 * SDO. main feeds a sample byte message through parse, disassemble, assemble and write.
 */
package com.dc.esb.container.databinding.iso8583.util;

import com.dc.esb.container.databinding.iso8583.impl.SimpleTraceGenerator;
import com.dc.esb.container.databinding.iso8583.parse.ConfigParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sdo.impls.DataObjectHelperImpl;
import com.dc.esb.container.sdo.interfaces.DataObject;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

public class ISO8583Tool {

	private static MyLog log = MyLogHelper.getFactory().getLog(ISO8583Tool.class);

	/**
	 * Skeleton meta document: empty header elements, a header length attribute of 46, and an empty
	 * field list.
	 */
	private static final String baseTemplate = " <iso8583 version=\"2.0\" xmlns=\"http://com/dc/esb/databinding/iso8583/meta\">\n"
			+ "\t<header length=\"46\">\n"
			+ "\t\t<msgType></msgType>\n"
			+ "\t\t<totalLength></totalLength>\n"
			+ "\t\t<headFlag></headFlag>\n "
			+ "\t\t<destinationId></destinationId>\n "
			+ "\t\t<sourceId></sourceId>\n "
			+ "\t\t<reserved></reserved>\n"
			+ "\t\t<batchnumber></batchnumber>\n"
			+ "\t\t<txnInfo></txnInfo>\n"
			+ "\t\t<userInfo></userInfo>\n"
			+ "\t\t<rejectCode></rejectCode>\n"
			+ "\t</header>\n"
			+ "\t<body>\n "
			+ "\t\t<fields>\n"
			+ "\t\t</fields>\n "
			+ "\t</body>\n"
			+ "</iso8583>";

	/**
	 * Used when assemble gets a null or empty rule path: installRoot/transformer/iso8583_rule.xml.
	 */
	private static final String defaultRuleFile = ESBConfig.getConfig().getInstallRoot() + File.separator + "transformer"
			+ File.separator + "iso8583_rule.xml";

	/**
	 * Returns null when the rule file does not exist. Any exception is printed and swallowed, so
	 * the caller gets null or a partly filled message instead of an error.
	 */
	public static ISO8583Message assemble(String ruleFile, DataObject iso8583metaSDO) {
		if ((ruleFile == null) || ("".equals(ruleFile))) {
			ruleFile = defaultRuleFile;
		}
		File file = new File(ruleFile);
		ISO8583Message iso8583Message = null;
		if (file.exists()) {
			URL url = null;
			try {
				url = file.toURL();
				MessageFactory mfact = ConfigParser.createFromUrl(url);
				// The same rule file is read twice: once by ConfigParser into the message factory,
				// and once as an SDO used below to look up the type and length of each field.
				mfact.setAssignDate(true);
				// 报文转换配置
				DataObject ruleSDO = DataObjectHelperImpl.load(new FileInputStream(ruleFile));
				// Seeds trace numbers from the clock, giving a start value in 0..99999.
				mfact.setTraceNumberGenerator(new SimpleTraceGenerator(
						(int) (System.currentTimeMillis() % 100000)));

				// msgType is read as hex and turned into a decimal string, for example "200"
				// becomes 0x200, which is "512", and is then parsed back to 512.
				String msgtype = String.valueOf(Integer.valueOf(
						iso8583metaSDO.getString("/iso8583/header/msgType"), 16));
				if (msgtype == null) {
					if (log.isDebugEnabled())
						log.warn("没有指定8583的报文类型标识符");
				}
				String version = String.valueOf(iso8583metaSDO.getAttrValue("version"));
				String header = null;
				// Only version 2.0 metadata builds a header; for any other version, header stays
				// null.
				if ("2.0".equalsIgnoreCase(version)) {
					// Widths add up to 46 bytes: offsets 0 length, 1 headFlag, 2-5 totalLength,
					// 6-16 destinationId, 17-27 sourceId, 28-30 reserved, 31 batchnumber, 32-39
					// txnInfo, 40 userInfo, 41-45 rejectCode. These match the slices in
					// disassemble.
					int[] fieldLengths = { 1, 1, 4, 11, 11, 3, 1, 8, 1, 5 };
					String[] xpath = { "/iso8583/header/@length", "/iso8583/header/headFlag", "/iso8583/header/totalLength",
							"/iso8583/header/destinationId", "/iso8583/header/sourceId",
							"/iso8583/header/reserved", "/iso8583/header/batchnumber",
							"/iso8583/header/txnInfo", "/iso8583/header/userInfo",
							"/iso8583/header/rejectCode" };
					byte[] headers = new byte[ISO8583Message.HEADER_LENGTH];
					int pos = 0;
					for (int i=0; i<fieldLengths.length;i++) {
						String str = iso8583metaSDO.getString(xpath[i]);
						if (log.isDebugEnabled())
							log.debug(xpath[i] + "-->\t" + str);
						int length = fieldLengths[i];
						if (pos==0)	pos = i;
						// Multi-byte fields are right-padded with spaces and cut to the width, so
						// "00" in a 4-byte field becomes "00  ". Only the first length bytes are
						// copied.
						if (length>1) {
							if (length > str.getBytes().length) {
								int distance = length - str.getBytes().length;
								String blank = new String(" ");
								for (int d=0; d<distance; d++)
									str = str + blank;
							}
							for (int j=0; j<length; j++) {
								headers[pos]= str.getBytes()[j];
								pos++;
							}
						} else {
							// One-byte fields hold a decimal number rather than a character, so
							// "46" becomes byte 46. Text outside the byte range throws
							// NumberFormatException.
							headers[pos] = Byte.valueOf(str.trim());
							pos++;
						}
					}
					header = new String(headers);
				}

				iso8583Message = mfact.newMessage(header, Integer.parseInt(msgtype));
				iso8583Message.setBinary(true);
				List<DataObject> metaFieldList = iso8583metaSDO
						.getSDOList("/iso8583/body/fields/field");
				int count = 0;
				for (DataObject metaField : metaFieldList) {
					// 获取欲设置的域号索引
					int fieldIndex = Integer.parseInt(metaField.getAttrValue("index"));
					// 获取该域对应的域类型
					String type = ruleSDO.getString("/j8583-config/config/field[@index='"
							+ fieldIndex + "']/@type");
					Object len = ruleSDO.getObject("/j8583-config/config/field[@index='"
							+ fieldIndex + "']/@length");
					// 获取待设置域的真实值
					Object value = metaField.getTextValue();
					int length = 0;
					if (len != null)
						length = Integer.parseInt(String.valueOf(len));
					if (log.isDebugEnabled())
						log.debug("/iso8583/body/fields/field[" + ++count + "]/value -->\t" + value);
					// ISO8583Type.valueOf throws if the rule has no type for this index, which
					// ends the loop through the catch block.
					iso8583Message.setValue(fieldIndex, value, ISO8583Type.valueOf(type), length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return iso8583Message;
	}

	/**
	 * Always returns an SDO. If the message version is not 2.0 or a step throws, the header and
	 * fields stay empty.
	 */
	public static DataObject disassemble(ISO8583Message iso8583Message) {
		DataObject metaSDO = DataObjectHelperImpl
				.load(" <iso8583 version=\"2.0\" xmlns=\"http://com/dc/esb/databinding/iso8583/meta\">\n"
						+ "\t<header length=\"46\">\n"
						+ "\t\t<msgType></msgType>\n"
						+ "\t\t<totalLength></totalLength>\n"
						+ "\t\t<headFlag></headFlag>\n "
						+ "\t\t<destinationId></destinationId>\n "
						+ "\t\t<sourceId></sourceId>\n "
						+ "\t\t<reserved></reserved>\n"
						+ "\t\t<batchnumber></batchnumber>\n"
						+ "\t\t<txnInfo></txnInfo>\n"
						+ "\t\t<userInfo></userInfo>\n"
						+ "\t\t<rejectCode></rejectCode>\n"
						+ "\t</header>\n"
						+ "\t<body>\n "
						+ "\t\t<fields>\n"
						+ "\t\t</fields>\n "
						+ "\t</body>\n"
						+ "</iso8583>");

		try {
			if ("2.0".equalsIgnoreCase(iso8583Message.getVersion())) {
				byte[] iso8583header = iso8583Message.getIsoHeader().getBytes();
				metaSDO.setString("/iso8583/header/msgType", String.valueOf(iso8583Message.getType()));
				// headFlag, batchnumber and userInfo are single bytes written as decimal numbers,
				// matching Byte.valueOf in assemble. The @length attribute keeps the template
				// value 46.
				metaSDO.setString("/iso8583/header/headFlag", String.valueOf(iso8583header[1]));
				metaSDO.setString("/iso8583/header/totalLength", String.valueOf(new String(iso8583header, 2, 4)));
				metaSDO.setString("/iso8583/header/destinationId", String.valueOf(new String(iso8583header, 6, 11)));
				metaSDO.setString("/iso8583/header/sourceId", String.valueOf(new String(iso8583header, 17, 11)));
				metaSDO.setString("/iso8583/header/reserved", String.valueOf(new String(iso8583header, 28, 3)));
				metaSDO.setString("/iso8583/header/batchnumber", String.valueOf(String.valueOf(iso8583header[31])));
				metaSDO.setString("/iso8583/header/txnInfo", String.valueOf(new String(iso8583header, 32, 8)));
				metaSDO.setString("/iso8583/header/userInfo", String.valueOf(String.valueOf(iso8583header[40])));
				metaSDO.setString("/iso8583/header/rejectCode", String.valueOf(new String(iso8583header, 41, 5)));

				DataObject fieldsSDO = metaSDO.getDataObject("/iso8583/body/fields");
				// Only fields 2 to 128 are copied into the SDO; index 1 is never visited.
				for (int i = 2; i <= 128; i++) {
					if (iso8583Message.hasField(i)) {
						DataObject fieldSDO = fieldsSDO.createDataObject("field");
						fieldSDO.setAttrValue("index", String.valueOf(i));
						// Text comes from the field value's own toString, not from the formatted
						// ISO8583Value.toString.
						fieldSDO.setTextValue(iso8583Message.getField(i).getValue().toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return metaSDO;
	}

	public static void main(String[] args) throws Exception {

		byte[] iso8583 = { 
				46 ,0x01
				,0x30 ,0x34 ,0x30 ,0x33 ,0x30 ,0x34 ,0x30 ,0x39 ,0x31 ,0x31 ,0x30 ,0x30 ,0x20 ,0x20 ,0x20
				,0x30 ,0x30 ,0x30 ,0x31 ,0x30 ,0x30 ,0x30 ,0x30 ,0x20 ,0x20 ,0x20 ,0x30 ,0x30 ,0x30 ,0x00
				,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x00,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x30 ,0x32 ,0x30 ,0x30,0x60 ,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x32, 0x31, 0x31, 0x39, 0x36, 0x32, 0x32, 0x33, 0x37, 0x39, 0x30, 0x35, 0x39, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x34, 0x32, 0x31, 0x30, 0x30, 0x30, 0x30};
		
		System.out.println(new String(iso8583));
		
		File file = new File("E:\\tester\\test\\transformer\\iso8583.xml");
		if (file.exists()) {
			URL url = null;
			try {
				url = file.toURL();
				MessageFactory mfact = ConfigParser.createFromUrl(url);
				ISO8583Message iso8583Message = mfact.parseMessage(iso8583);
				DataObject iso8583MetaSDO = ISO8583Tool.disassemble(iso8583Message);
				
				// Prints the SDO as text, then rebuilds a message from it with the same config
				// file and prints the written bytes.
				String result = DataObjectHelperImpl.save(iso8583MetaSDO);
				System.out.println(result);
				ISO8583Message msg = ISO8583Tool.assemble("E:\\tester\\test\\transformer\\iso8583.xml", iso8583MetaSDO);
				ByteBuffer byteBuffer = msg.writeToBuffer(0);
				System.out.println(new String(byteBuffer.array()));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
