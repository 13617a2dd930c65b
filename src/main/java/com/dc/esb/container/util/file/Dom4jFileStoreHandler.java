/*
 * Writes a dom4j Document to a fixed path as pretty-printed XML when save is called, replacing any
 * existing file; AsynFileSaver uses getPath to merge saves to the same file.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Dom4jFileStoreHandler implements FileStoreHandler{

	private Document obj = null;
	private String path = null;
	private static MyLog log = MyLogHelper.getFactory().getLog(Dom4jFileStoreHandler.class);
	
	public Dom4jFileStoreHandler(String path, Document obj) {
		this.obj = obj;
		this.path = path;
	}
	
	public void save() throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			XMLWriter writer = new XMLWriter(fos, format);
			writer.write(obj);
			writer.flush();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		
	}

	public String getPath() {
		return this.path;
	}

	
}
