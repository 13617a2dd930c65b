/*
 * Byte-array holder that keys each linked checkpoint by its serial, takes the total count from the
 * first checkpoint reporting a count above zero, and concatenates contents in serial order.
 */
package com.dc.esb.container.protocol.multipkg.impl;

import com.dc.esb.container.protocol.multipkg.CheckPoint;
import com.dc.esb.container.protocol.multipkg.MultiDataPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class DefaultMultiDataPackage implements MultiDataPackage<byte[]>, Serializable {
	
	private Map<Integer, CheckPoint<byte[]>> cps = new HashMap<Integer, CheckPoint<byte[]>>();

	/**
	 * Stays -1 until some checkpoint gives a positive count; isCompleted compares it with the
	 * number of distinct serials stored.
	 */
	private int count = -1;

	@Override
	public byte[] completeData() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			// Serials are read from 1 to count, so with count 3 the contents of serials 1, 2 and 3
			// are written in that order.
			CheckPoint<byte[]> cp = cps.get(i + 1);
			baos.write(cp.getContent());
		}
		baos.flush();
		return baos.toByteArray();
	}

	@Override
	public boolean isCompleted() {
		return count == cps.size();
	}

	@Override
	public void link(CheckPoint<byte[]> cp) throws IOException {
		
		if(count<0 && cp.getPkgCount()>0){
            count = cp.getPkgCount();
		}
        cps.put(cp.getPkgSerial(), cp);
	}	
}
