/*
 * Imports an adapter package zip by reading its entries once, handing jars, .adp adapter configs,
 * .bpm proxy configs and metadata files to separate collectors, then submitting each collector in
 * turn. doImport opens the file and closes the stream even when the import fails.
 */
package com.dc.esb.monitor.importIDE;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.importIDE.metadata.SDAImporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportAdapter  {
	
	static MyLog log = MyLogHelper.getFactory().getLog(ImportAdapter.class);
	
	public void doImport(File zipFile) throws Exception{	
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ImportAdapter.this.importAdapter(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Matches zip archives under metadatas/wsdl/, which go to the metadata importer along with any
	 * .xml entry.
	 */
	Pattern p = Pattern.compile("metadatas/wsdl/.+\\.zip$");
	public void importAdapter(ZipInputStream zipFile) throws Exception {
		ZipEntry fileEntry = null;	
		ImportIDESvc ideSvc = new ImportIDESvc();
		SDAImporter metaSvc = new SDAImporter();
		ImportJars jarSvc = new ImportJars();
		// Each entry goes to at most one collector, tested in order, and other names are skipped;
		// a collector must read the shared stream before getNextEntry moves past its entry.
		while((fileEntry = zipFile.getNextEntry()) != null) {
			if(fileEntry.getName().endsWith(".jar")) {
				jarSvc.addJar(fileEntry, zipFile);
			} else if(fileEntry.getName().endsWith(".adp")) {
				ideSvc.addAdatper(fileEntry, zipFile);				
			} else if(fileEntry.getName().endsWith(".bpm")) {
				ideSvc.addProxy(fileEntry, zipFile);				
			} else if(fileEntry.getName().endsWith(".xml") || p.matcher(fileEntry.getName()).find()) {
				metaSvc.addMetadataFile(fileEntry, zipFile);									
			} 
		}
		// Submission follows a fixed order: jars, then metadata, then the IDE configs.
		jarSvc.submit();
		metaSvc.submit();
		ideSvc.submit();
	}

}
