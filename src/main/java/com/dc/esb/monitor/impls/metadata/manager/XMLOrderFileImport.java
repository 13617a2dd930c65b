package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.dc.esb.monitor.interfaces.metadata.parse.IMetadataParse;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XMLOrderFileImport implements IMetadataImport {

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLOrderFileImport.class);
	/**
	 * Reads the stream with one read sized by available() and closes it in the finally block.
	 * Returns null after logging an IOException.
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

		// A missing file is only logged here, so in stays null and processing continues.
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
		IMetadataParse parse = new FixMetadataParse();
		MetadataElementManager manager = new MetadataElementManager();
		// Quotes in the ID and type are doubled to keep each inside its SQL literal; the lookup
		// matches on both columns.
		String sql = "select * from import_metadata_history where service_id='" + String.valueOf(serviceID).replace("'", "''") + "'and file_type='" + String.valueOf(type).replace("'", "''") + "'";
		DBHelper helper = new DBHelper();
		if (!helper.hasServiceID(sql)) {
			// The stream is closed once read, so parsing below uses a ByteArrayInputStream over
			// the same bytes.
			byte[] data = getFileByte(in);
			manager.insertImportHistory(serviceID, type, data);
			IMetadataElement element = parse.parse(new ByteArrayInputStream(data), elementName);
			element.setType(type);
			element.setDataType(fileType);
			element.setOrder(order);
			manager.insertMetadataElementToDB(element, serviceID);
		} else {
			// On a repeat import the stream is parsed directly and no history row is written.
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
