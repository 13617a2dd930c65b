/*
 * Exposes the inherited channel parser regeneration as generateJar; precompilation calls it with
 * the channel and service parsed from a metadata file name, and every exception propagates to that
 * caller.
 */
package com.dc.esb.container.launcher.precompiler;

import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;

/**
 * 启动预编译  用于运行时调用。
 */
public class ParserCodeGenerator extends ParserManagerImpl {
	
	public void generateJar(String channel, String service)
            throws LoadException, GenerationException,
            JavaCompilerException {
		super.reGenerateChannelParser(channel, service);
	}
}
