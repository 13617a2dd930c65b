/*
 * Builds string IDs from the current time in milliseconds followed by a per-instance counter,
 * through a lazily created shared instance.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.renribex.interfaces.esb.admin.ISequence;

public class SequenceImpls implements ISequence {

	private static SequenceImpls instance = null;// 用于返回类实例

	private int icount = 0;
	
	public static SequenceImpls getInstance() {
		if (null == instance) {
			instance = new SequenceImpls();
		}
		return instance;
	}
	
    /**
     * With time 5000 and counter 12 the result is "500012"; synchronized keeps concurrent
     * increments from being lost.
     */
    public synchronized String getSquenceID(){  
        icount++;  
        long currentTime = System.currentTimeMillis();   
        return String.valueOf(currentTime)+String.valueOf(icount);  
    }
}
