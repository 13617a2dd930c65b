/*
 * Supplies the default single-package checkpoint and the map-backed package holder, and turns a
 * holder into bytes and back through ObjectHelper, which is why both classes are Serializable.
 */
package com.dc.esb.container.protocol.multipkg.impl;

import com.dc.esb.container.protocol.multipkg.CheckPoint;
import com.dc.esb.container.protocol.multipkg.MultiDataPackage;
import com.dc.esb.container.protocol.multipkg.MultiPackageFactory;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;

public class DefaultMultiPackageFactory implements
		MultiPackageFactory<byte[]> {

	@Override
	public MultiDataPackage<byte[]> deserialize(byte[] bytes) throws IOException {
		// The object rebuilt from the bytes must implement MultiDataPackage, or this cast throws
		// ClassCastException.
		return (MultiDataPackage<byte[]>)ObjectHelper.byteArrayToObject(bytes);
	}

	@Override
	public CheckPoint<byte[]> newCheckPoint() {
		return new DefaultCheckPoint();
	}

	@Override
	public MultiDataPackage<byte[]> newMultiDataPackage() {
		return new DefaultMultiDataPackage();
	}

	@Override
	public byte[] serialize(MultiDataPackage<byte[]> mdpackage)
			throws IOException {
		return ObjectHelper.objectToByteArray(mdpackage);
	}
	

}
