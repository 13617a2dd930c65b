/*
 * Runs the precompile helper once, with debug log lines marking its start and end. Nothing is
 * caught, so an exception from preCompile propagates and the finish line is not logged.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.precompiler.PreCompilerHeler;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class PreCompiler extends AbstractPreLoader {
	private MyLog log = MyLogHelper.getFactory().getLog(PreCompiler.class);

	@Override
	public void preload() throws ConfigException {
		if (log.isDebugEnabled())
			log.debug("Begin precompile.");
		PreCompilerHeler.preCompile();
		if (log.isDebugEnabled())
			log.debug("Precompile finish.");
	}
}
