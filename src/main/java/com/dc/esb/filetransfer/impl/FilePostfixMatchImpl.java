package com.dc.esb.filetransfer.impl;

import com.dc.esb.filetransfer.config.FileTransferConstants;
import com.dc.esb.filetransfer.interfaces.IFileMatchProcessor;

/**
 * Accepts paths that end with the configured suffix, unless they already carry the transfer-end
 * marker; a null or empty rule accepts nothing.
 */
public class FilePostfixMatchImpl implements IFileMatchProcessor {
	String matchRule;
	
	public boolean matching(String path) {
		if(matchRule == null || matchRule.length()==0){
			return false;
		}
		
		// 已经完成过了
		if(path.endsWith(FileTransferConstants.TRANSFER_END)){
			return false;
		}
		if(path.endsWith(matchRule)){
			return true;
		}
		
		return false;
	}

	public void init(String rule) {
		matchRule = rule;
	}

}
