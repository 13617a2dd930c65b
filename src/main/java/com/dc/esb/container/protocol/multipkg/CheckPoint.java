package com.dc.esb.container.protocol.multipkg;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.io.IOException;

/**
 * An abstract checkpoint to check the data package-serial<br>
 * 
 */

public interface CheckPoint<T> {

	/**
	 * Judge if the package contains a complete message
	 * 
	 * @return
	 */
	public boolean isSinglePackage();

	/**
	 * Get the original data
	 * 
	 * @return
	 */
	public T getContent();

	/**
	 * Get the package-id of current package
	 * 
	 * @return
	 */
	public int getPkgSerial();

	/**
	 * Total number of packages in the message. DefaultMultiDataPackage keeps the first positive
	 * value it sees as its expected count.
	 */
	public int getPkgCount();

	/**
	 * Checkpoint the package
	 * @param context
	 * @throws IOException
	 */
	public void check(IBaseContext context) throws IOException;

}
