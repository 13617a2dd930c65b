/*
 * Contract for producing sequence identifiers, either as a string built from a parameter or as an
 * int.
 */
package com.renribex.impls.esb.client.util;

public interface Sequence
{
	public abstract String getSquenceID(String sparam);
	public abstract int getIntSquenceID();
}
