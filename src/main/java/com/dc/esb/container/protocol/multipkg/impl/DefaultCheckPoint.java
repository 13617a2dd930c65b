/*
 * Byte-array checkpoint that always reports itself as one package, with serial 0 and count 1, and
 * whose check reads nothing from the context.
 */
package com.dc.esb.container.protocol.multipkg.impl;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.multipkg.CheckPoint;

import java.io.IOException;
import java.io.Serializable;

/**
 * Serializable so it can be written out together with a package holder that stores it.
 */
class DefaultCheckPoint implements CheckPoint<byte[]>, Serializable{
	
	private byte[] content = null;
	
	private boolean isSingle = true;

	@Override
	public void check(IBaseContext context) throws IOException {
		// DO nothing!
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	@Override
	public int getPkgSerial() {
		return 0;
	}

	@Override
	public int getPkgCount() {
		return 1;
	}

	@Override
	public boolean isSinglePackage() {
		return isSingle;
	}
	

}
