/*
 * Creates checkpoints and multi-package holders for one content type, and converts a holder to and
 * from bytes.
 */
package com.dc.esb.container.protocol.multipkg;

import java.io.IOException;

public interface MultiPackageFactory<T> {
	
	public CheckPoint<T> newCheckPoint();
	
	public MultiDataPackage<T> newMultiDataPackage();
	
	public byte[] serialize(MultiDataPackage<T> mdpackage) throws IOException;
	
	public MultiDataPackage<T> deserialize(byte[] bytes) throws IOException;

}
