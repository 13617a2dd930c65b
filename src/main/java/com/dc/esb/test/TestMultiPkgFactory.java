/*
 * Supplies the multi-package machinery with the test check point and data package types. It also
 * turns a data package into bytes and back through ObjectHelper's object conversions.
 */
package com.dc.esb.test;

import com.dc.esb.container.protocol.multipkg.CheckPoint;
import com.dc.esb.container.protocol.multipkg.MultiDataPackage;
import com.dc.esb.container.protocol.multipkg.MultiPackageFactory;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;

public class TestMultiPkgFactory implements MultiPackageFactory<byte[]>{

	@Override
	public MultiDataPackage<byte[]> deserialize(byte[] content)
			throws IOException {
	
		// Expects bytes produced by serialize; the cast fails if they decode to an object that is
		// not a MultiDataPackage.
		return (MultiDataPackage<byte[]>) ObjectHelper.byteArrayToObject(content);
	}

	@Override
	public CheckPoint<byte[]> newCheckPoint() {
		
		return new TestCheckPoint();
	}

	@Override
	public MultiDataPackage<byte[]> newMultiDataPackage() {
		
		return new TestDataPackage();
	}

	@Override
	public byte[] serialize(MultiDataPackage<byte[]> cpackage)
			throws IOException {
	
		return ObjectHelper.objectToByteArray(cpackage);
	}

}
