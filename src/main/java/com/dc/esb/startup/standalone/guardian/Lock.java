/*
 * Obtain and release contract; FileLockImpl implements it with a file lock.
 */
package com.dc.esb.startup.standalone.guardian;

import java.io.IOException;

public interface Lock {
	public boolean obtain() throws IOException;

	public boolean release() throws IOException;
}
