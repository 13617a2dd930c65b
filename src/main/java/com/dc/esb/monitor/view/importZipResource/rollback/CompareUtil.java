/*
 * Orders strings by their text before the first mark_i, such as the releaseDate in
 * RollbackBean.toString output.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import java.util.Comparator;

public class CompareUtil implements Comparator<String> {
	
	@Override
	public int compare(String o1, String o2) {
		String pre_o1 = o1.split("mark_i")[0]; 
		String pre_o2 = o2.split("mark_i")[0];				

		return pre_o1.compareTo(pre_o2);
	}
	
}
