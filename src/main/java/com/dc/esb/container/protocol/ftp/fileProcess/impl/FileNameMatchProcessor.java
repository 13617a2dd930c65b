/*
 * Decides whether a polled path is picked up. It matches only when the configured rule is
 * non-empty, the path does not end with the transfer-end marker, and the path ends with the rule;
 * rule ".xml" accepts "in/a.xml".
 */
package com.dc.esb.container.protocol.ftp.fileProcess.impl;

import com.dc.esb.container.protocol.ftp.FTPConstants;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;
import com.dc.esb.container.protocol.ftp.fileProcess.interfaces.IFileMatchProcessor;

public class FileNameMatchProcessor implements IFileMatchProcessor {
private FTPProtocolConfig config;
	
	@Override
	public void init(FTPProtocolConfig config) {
		this.config = config;
	}

	@Override
	public boolean matching(String path) {
		boolean flag = false;
		String match = config.getMatchRule();
		if (match == null || match.length()==0) {
			return flag;
		}
		// The end-marker check comes first, so a path ending with both the marker and the rule is
		// rejected.
		if (path.endsWith(FTPConstants.TRANSFER_END)) {
			return flag;
		}
		if(path.endsWith(match)){
			flag = true;
		}
		
		return flag;
	}

}
