/*
 * Imports metadata elements from a WSDL file and its related schema files, which arrive together
 * in a RelationFileBean. importProcess takes the first entry of the bean's main-file map as the
 * WSDL and looks up import_metadata_history for the service and element type. When no row exists
 * it records the WSDL bytes there before parsing. In both cases it hands the whole bean to
 * WSDLMetadataParse and writes each returned element through MetadataElementManager. main builds a
 * sample bean from files on disk and runs one import.
 */
package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.DBHelper;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.parse.RelationFileBean;
import com.dc.esb.monitor.impls.metadata.parse.WSDLMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSDLFileImport implements IMetadataImport{
	
	private static MyLog log = MyLogHelper.getFactory().getLog(WSDLFileImport.class);
	
	/**
	 * Sizes the array from available() and fills it with a single read. The stream is closed in
	 * every case. On an IOException it logs the error and returns null; a failure while closing is
	 * only printed.
	 */
	private static byte[] getFileByte(FileInputStream in){
		try {			

			int length = in.available();
			byte[] byt = new byte[length];
			in.read(byt);

			return byt;
		} catch (IOException e) {
			if(log.isErrorEnabled()){
        		log.error(e, e);
        	}
			return null;
		}finally{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void importProcess(Object object, String serviceID, String elementType, String fileType, boolean order) throws DBException {
		WSDLMetadataParse parse = new WSDLMetadataParse();
		
		RelationFileBean bean = (RelationFileBean)object;
		Map<String ,byte[]> main = bean.getMainFile();
		// Only the first key the map's iterator yields is imported. An empty main-file map makes
		// next() throw NoSuchElementException.
		String name = main.keySet().iterator().next();
		byte[] data = main.get(name);
		
		InputStream in = null;
		
		in = new ByteArrayInputStream(main.get(name));
		
		String elementName  = name;
		MetadataElementManager manager = new MetadataElementManager();
		
		// Single quotes in both values are doubled so each value stays inside its SQL string
		// literal, e.g. a'b becomes service_id='a''b'. String.valueOf turns a null argument into
		// the text null.
		String sql = "select * from import_metadata_history where service_id='" + String.valueOf(serviceID).replace("'", "''") + "'and file_type='" + String.valueOf(elementType).replace("'", "''") + "'";
		DBHelper helper = new DBHelper();
		// The history row is written only on the first import for this service and element type. A
		// repeat import skips it but still parses and inserts every element again.
		if(!helper.hasServiceID(sql)){
			helper.insertImportHistory(serviceID, elementType, data);
			// The parser gets the whole bean, not just the main bytes, so it also has the related
			// schema files.
			List<IMetadataElement> eleList = parse.parse(bean, elementName);
			for(int i = 0; i < eleList.size(); i++){
				IMetadataElement element = eleList.get(i);
				element.setDataType(element.getDataType());
				// Each element carries the caller's order flag into its database row.
				element.setOrder(order);
				 manager.insertMetadataElementToDB(element, serviceID);
			}
		}else{
			List<IMetadataElement> eleList = parse.parse(bean, elementName);
			for(int i = 0; i < eleList.size(); i++){
				IMetadataElement element = eleList.get(i);
				element.setOrder(order);
				 manager.insertMetadataElementToDB(element, serviceID);
			}
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Manual run: sets the install-path property, initialises the database connection and builds a
	 * bean holding one WSDL main file and three XSD relation files. It then imports them under
	 * service ID persion and element type comm.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		System.setProperty("com.dc.install_path", "E:\\eclipse3.4-jee-ganymede-SR1\\eclipse\\workspace\\Project\\console_conf");
		DBConnection.init();
		
		RelationFileBean bean = new RelationFileBean();
		
		Map<String ,byte[]> main = new HashMap<String, byte[]>();
		byte[] ma = getFileByte(new FileInputStream(new File("E:\\metadataTest\\person_service\\PersonService.wsdl")));
		main.put("PersonService.wsdl",ma );
		bean.setMainFile(main);
		
		Map<String,byte[]>  relation = new HashMap<String,byte[]>();
		relation.put("PersonService.xsd", getFileByte(new FileInputStream(new File("E:\\metadataTest\\person_service\\PersonService.xsd"))));
		relation.put("headerOfRequest.xsd",  getFileByte(new FileInputStream(new File("E:\\metadataTest\\person_service\\headerOfRequest.xsd"))));
		relation.put("headerOfResponse.xsd",  getFileByte(new FileInputStream(new File("E:\\metadataTest\\person_service\\headerOfResponse.xsd"))));
		bean.setRelationFile(relation);
		
		WSDLFileImport wsdlImort = new WSDLFileImport();
		try {
			wsdlImort.importProcess(bean, "persion", "comm", "wsdl", true);
		} catch (DBException e) {
			e.printStackTrace();
		}

	}
}
