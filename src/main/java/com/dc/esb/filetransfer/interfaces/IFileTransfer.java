/*
 * Contract for a transfer backend that is configured from an FTPBinding. init must run first;
 * after that it can download driven by a service data object, upload, list remote files into a
 * list the caller supplies, and rename; releaseResource ends its use.
 */
package com.dc.esb.filetransfer.interfaces;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.bigfileprocess.ftp.provider.impl.PathFile;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.filetransfer.config.UpLoadObject;

import java.io.IOException;
import java.util.List;

public interface IFileTransfer {
	
	void init(FTPBinding binding) throws Exception;
	
	Object downLoadFile(IServiceDataObject sdo) throws Exception;
	
	void upLoadFile(UpLoadObject uploadObj);
	
	void releaseResource();

	void listFiles(String filePath, boolean abs, List<PathFile> filepathList) throws IOException;
	
	boolean reName(String remote1, String remote2);

}
