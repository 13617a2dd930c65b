/*
 * Gathers linked checkpoints until complete, then joins their contents into one value.
 */
package com.dc.esb.container.protocol.multipkg;

import java.io.IOException;

public interface MultiDataPackage<T> {

	public void link(CheckPoint<T> cp) throws IOException;

	public boolean isCompleted();

	public T completeData() throws IOException;
	
}
