/*
 * Reduces a file to a string fingerprint, such as the MD5 hex digest computed by
 * MD5FingerPrintVerify.
 */
package com.dc.esb.container.verify;

import java.io.File;

public interface IFingerPrintVerify {
	String evaluate(File source);
}
