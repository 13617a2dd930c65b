/*
 * Imports a main XSD file together with related schema files, passed as a RelationFileBean.
 * importProcess uses the first key of the main-file map and checks import_metadata_history for the
 * service ID and type. On a first import it stores that main file's bytes as history. In both
 * cases RelationMeatadataParse turns the bean into a list of elements, each stamped and written by
 * MetadataElementManager.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.parse.RelationFileBean;
import com.dc.esb.monitor.impls.metadata.parse.RelationMeatadataParse;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class XSDMoreFileImport implements IMetadataImport {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			XSDMoreFileImport.class);

	/**
	 * Reads a stream in one read sized by available() and closes it. Returns null after logging on
	 * failure.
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
		RelationMeatadataParse parse = new RelationMeatadataParse();
		RelationFileBean bean = (RelationFileBean) object;
		Map<String, byte[]> main = bean.getMainFile();
		// Only the first key the iterator returns is used. An empty map throws
		// NoSuchElementException here.
		String name = bean.getMainFile().keySet().iterator().next();

		String elementName = serviceID + "_" + type;
		MetadataElementManager manager = new MetadataElementManager();
		String sql = "select * from import_metadata_history where service_id='"
				+ String.valueOf(serviceID).replace("'", "''") + "'and file_type='"
				+ String.valueOf(type).replace("'", "''") + "'";
		DBHelper helper = new DBHelper();
		if (!helper.hasServiceID(sql)) {
			// History stores only the main file's bytes; the relation files are not recorded.
			byte[] data = main.get(name);
			manager.insertImportHistory(serviceID, type, data);

			// Elements are named by the main file's map key, e.g. Person.xsd, not by the joined ID
			// and type.
			List<IMetadataElement> eleList = parse.parse(bean, name);

			for (int i = 0; i < eleList.size(); i++) {
				IMetadataElement element = eleList.get(i);
				// A type the parser already set is kept; only a null or empty type falls back to
				// the caller's type.
				if (element.getType() == null || element.getType().equals("")) {
					element.setType(type);
				}
				// Data type and order are always overwritten with the caller's values.
				element.setDataType(fileType);
				element.setOrder(order);
				manager.insertMetadataElementToDB(element, serviceID);
			}
		} else {

			// A repeat import parses and inserts the elements again without writing a history row.
			List<IMetadataElement> eleList = parse.parse(bean, name);

			for (int i = 0; i < eleList.size(); i++) {
				IMetadataElement element = eleList.get(i);
				if (element.getType() == null || element.getType().equals("")) {
					element.setType(type);
				}
				element.setDataType(fileType);
				element.setOrder(order);
				manager.insertMetadataElementToDB(element, serviceID);

			}
		}

	}
}
