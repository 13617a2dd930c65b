/*
 * Collects the check points of one batch, keyed by serial number, and joins their contents once
 * all of them have arrived. link is called once per message. isCompleted compares the map size
 * with the count taken from the first check point that carries a positive count. completeData then
 * concatenates the contents in serial order.
 */
package com.dc.esb.test;

import com.dc.esb.container.protocol.multipkg.CheckPoint;
import com.dc.esb.container.protocol.multipkg.MultiDataPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TestDataPackage implements MultiDataPackage<byte[]>,Serializable{

	private static final long serialVersionUID = -4433236477652760144L;
	private Map<Integer,CheckPoint<byte[]>> cps = new HashMap<Integer,CheckPoint<byte[]>>();
	private int count = -1;
	
	@Override
	public byte[] completeData() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serials are read as 1-based: with count 3, the contents of serials 1, 2 and 3 are
		// written in that order.
		for(int i=0;i<count;i++){
			CheckPoint<byte[]> cp = cps.get(i+1);
			baos.write(cp.getContent());
		}
		baos.flush();
		return baos.toByteArray();
	}

	@Override
	public boolean isCompleted() {
		
		// While count is still -1 this is false even for an empty map.
		return count == cps.size();
	}

	@Override
	public void link(CheckPoint<byte[]> cp) throws IOException {
		if(count < 0 && cp.getPkgCount() >0){
			count = cp.getPkgCount();
		}
		// A repeated serial replaces the earlier check point, so it does not raise the size.
		cps.put(cp.getPkgSerial(), cp);
	}

}
