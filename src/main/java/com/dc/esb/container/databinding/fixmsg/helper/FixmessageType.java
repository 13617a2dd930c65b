package com.dc.esb.container.databinding.fixmsg.helper;

/**
 * Field types of a fixed-format message definition: a field of the defined length, or a value
 * prefixed with its length in characters (up to two digits for llvar, three for lllvar).
 */
public enum FixmessageType {
	string, llvar, lllvar
}
