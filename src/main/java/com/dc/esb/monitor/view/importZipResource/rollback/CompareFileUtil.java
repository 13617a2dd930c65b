/*
 * Orders files by the text of their names before the first mark_i, compared lexicographically; a
 * name without mark_i compares whole.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import java.io.File;
import java.util.Comparator;

public class CompareFileUtil implements Comparator<File> {
	
	@Override
	public int compare(File o1, File o2) {
		String pre_o1 = o1.getName().split("mark_i")[0]; 
		String pre_o2 = o2.getName().split("mark_i")[0];				

		return pre_o1.compareTo(pre_o2);
	}
	
}
