package com.dc.esb.container.core.sclite.trans;

/**
 * The kinds of context property: a constant, a variable local to one service, a parameter passed
 * in, a value returned, and globals passed down (PGLOBALVAR) or back up (RGLOBALVAR) the call chain.
 */
public enum PropertyType {
	CONSTANT, LOCALVAR, PARAMVAR, RETURNVAR, PGLOBALVAR, RGLOBALVAR
}
