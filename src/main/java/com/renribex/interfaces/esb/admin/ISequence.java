/*
 * Supplies a sequence ID as a string; the getter is spelled getSquenceID.
 */
package com.renribex.interfaces.esb.admin;

public abstract interface ISequence {
	public abstract String getSquenceID();
}
