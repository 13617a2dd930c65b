/*
 * Exposes the inherited service packer regeneration as generateJar; precompilation calls it with
 * the service and system parsed from a metadata file name, and every exception propagates to that
 * caller.
 */
package com.dc.esb.container.launcher.precompiler;

import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;

/**
 * 启动预编译  用于运行时调用。
 */
public class PackerCodeGenerator extends PackerManagerImpl {
	
	public void generateJar(String serviceID, String systemID)
            throws LoadException, GenerationException,
            JavaCompilerException {
		super.reGenerateServicePacker(serviceID, systemID);
	}
}
