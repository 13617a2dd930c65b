/*
 * Imports one XSD file as a single metadata element. The parser is obtained from ParseFactory
 * using the class-name string in XSDPARSE. importProcess opens a File itself or uses a given
 * FileInputStream; any other argument raises DBException. A query on import_metadata_history
 * decides whether the raw bytes are stored as history before parsing. The parsed element gets the
 * caller's type, data type and order, and MetadataElementManager writes it under the service ID.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.parse.ParseFactory;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XSDFileMetadataImport implements IMetadataImport {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			XSDFileMetadataImport.class);

	/**
	 * Name passed to ParseFactory to select the parser.
	 */
	private final String XSDPARSE = "com.dc.esb.impls.metadata.parse.XSDMetadataParse";

	/**
	 * Reads the stream with one read sized by available() and always closes it. Returns null after
	 * logging when the read fails.
	 */
	private byte[] getFileByte(FileInputStream in) {
		try {

			int length = in.available();
			byte[] byt = new byte[length];
			in.read(byt);

			return byt;
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void importProcess(Object object, String serviceID, String type,
			String fileType, boolean order) throws DBException {
		if (log.isDebugEnabled()) {
			this.log.debug("导入开始。导入的数据元素：" + serviceID + "_" + type);
		}
		FileInputStream in = null;
		// A FileNotFoundException is only logged, so in remains null for the parse or read below.
		if (object instanceof File) {
			File file = (File) object;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				log.error("导入文件不存在。");
				e.printStackTrace();
			}
		} else if (object instanceof FileInputStream) {
			in = (FileInputStream) object;
		} else {
			throw new DBException("");
		}
		String elementName = serviceID + "_" + type;
		IMetadataParse parse = ParseFactory.getInstance().getParseFactory(
				XSDPARSE);
		MetadataElementManager manager = new MetadataElementManager();
		// Doubling single quotes keeps each value inside its SQL literal; the query matches both
		// service_id and file_type.
		String sql = "select * from import_metadata_history where service_id='"
				+ String.valueOf(serviceID).replace("'", "''") + "'and file_type='"
				+ String.valueOf(type).replace("'", "''") + "'";
		DBHelper helper = new DBHelper();
		if (!helper.hasServiceID(sql)) {
			// Reading consumes and closes in, so the first-import branch parses a
			// ByteArrayInputStream over the saved bytes.
			byte[] data = getFileByte(in);
			manager.insertImportHistory(serviceID, type, data);
			IMetadataElement element = parse.parse(new ByteArrayInputStream(
					data), elementName);
			element.setType(type);
			element.setDataType(fileType);
			element.setOrder(order);
			manager.insertMetadataElementToDB(element, serviceID);
		} else {
			// Repeat imports skip the history insert and parse the open stream directly.
			IMetadataElement element = parse.parse(in, elementName);
			element.setType(type);
			element.setDataType(fileType);
			element.setOrder(order);
			manager.insertMetadataElementToDB(element, serviceID);
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
