package com.dc.esb.filetransfer.sdk;

import com.dc.esb.filetransfer.sdk.impl.connector.TCPServer;
import com.dc.esb.filetransfer.sdk.impl.listener.FileReceiverListener;

import java.io.IOException;

/**
 * Listens on a local port and saves received files under localPath.
 */
public class FileReceiverClient {
	private int port;
	private String localPath;

	public FileReceiverClient(int port, String localPath) {
		this.port = port;
		this.localPath = localPath;
	}

	public void start() {
		// An IOException from opening the server is rethrown unchecked, so the caller can tell that
		// start failed.
		try {
			TCPServer server = new TCPServer(port, new FileReceiverListener(
					localPath));
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to start file receiver on port " + port, e);
		}
	}
}
