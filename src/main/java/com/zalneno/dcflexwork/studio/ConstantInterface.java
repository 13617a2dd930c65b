/*
 * Declares two int constants, 40 and 20, which are implicitly public, static and final.
 */
package com.zalneno.dcflexwork.studio;

public interface ConstantInterface {
	public int NODENAMELENGTH = 40;
	
	public int NODENAMEHEIGHT = 20;
}
