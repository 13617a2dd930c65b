package com.dc.esb.container.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.filetransfer.config.FileTransferXpath;
import com.renribex.impls.esb.ESBConfig;

/** The file transfer service moves a file from the ESB's file server to the request's host. */
public class FileTransferBusinessServiceTest {

	/** While the file server can't be reached the request retries; an interrupt ends it as a failure. */
	@Test
	public void anInterruptEndsTheRetriesAsAFailedTransfer() throws Exception {
		File root = Files.createTempDirectory("filetransfer").toFile();
		new File(root, "conf").mkdirs();
		File fileTransfer = new File(root, "fileTransfer");
		fileTransfer.mkdirs();
		Files.copy(new File("deploy/configs/in/fileTransfer/fileServerConfig.xml").toPath(), new File(fileTransfer, "fileServerConfig.xml").toPath());
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Files.write(new File(fileTransfer, "ftpConfig.properties").toPath(), Arrays.asList("esb.fileTransferServer.hostName=127.0.0.1",
				"esb.fileTransferServer.port=" + closed.getLocalPort(), "esb.fileTransferServer.reconnectPeriod=1",
				"esb.fileTransferServer.connectTimeout=1"));
		ESBConfig.setRoot(root.getPath());
		final IBaseContext context = AdaptorFactory.getAdaptorFrame().createContext();
		final IServiceDataObject data = DataFactory.newServiceDataObject();
		AdaptorHelper.setServiceid(context, "file_service");
		data.set(FileTransferXpath.HOST, "target.host");
		Thread request = new Thread() {
			public void run() {
				try {
					new FileTransferBusinessService().invoke(data, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		request.start();
		Thread.sleep(3000);
		request.interrupt();
		request.join(10000);
		assertFalse("still retrying", request.isAlive());
		assertEquals("ESB-E-000002", context.getDelocalizedValue("code"));
	}
}
