/*
 * Saves one XMLBeans document to a fixed file path, pretty-printed and using the default
 * namespace, replacing whatever the file held before.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class XMLBeanFileStoreHandler implements FileStoreHandler{
	private String savePath = null;
	private XmlObject obj = null;
	private static final XmlOptions options = new XmlOptions().setSavePrettyPrint().setUseDefaultNamespace();
	private static MyLog log = MyLogHelper.getFactory().getLog(XMLBeanFileStoreHandler.class);
	
	public XMLBeanFileStoreHandler(String savePath, XmlObject obj){
		this.savePath = savePath;
		this.obj = obj;
	}

	@Override
	public void save() throws IOException {
		// A null path makes save do nothing.
		if(savePath != null){
			File file = new File(savePath);
			FileOutputStream fos = null;
			
			 try {
				fos = new FileOutputStream(file);
				// Failures opening or writing the file propagate to the caller; only a failure
				// while closing is printed and swallowed.
				obj.save(fos, options);
			
			 } finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
	}

	@Override
	public String getPath() {
		return this.savePath;
	}

}
