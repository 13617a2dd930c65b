/*
 * Contract for handing a finished log file on, with success reported as a boolean.
 */
package com.dc.esb.log.handler.interfaces;

import java.io.File;

public interface ILogSender {
	boolean sender(File file);
}
