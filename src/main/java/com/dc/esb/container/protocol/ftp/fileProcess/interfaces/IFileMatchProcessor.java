/*
 * After init with the protocol config, decides whether a remote name qualifies for processing.
 */
package com.dc.esb.container.protocol.ftp.fileProcess.interfaces;

import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;

public interface IFileMatchProcessor {
	void init(FTPProtocolConfig config);

	boolean matching(String fileName);
}
