/*
 * Filename filter: init receives the pattern string once, then matching tests each name against
 * it.
 */
package com.dc.esb.filetransfer.interfaces;

public interface IFileMatchProcessor {
	
	public void init(String patterns);
	public boolean matching(String filename);

}
