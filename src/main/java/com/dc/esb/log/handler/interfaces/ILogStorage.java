/*
 * Contract for writing string content to a given file, with success reported as a boolean.
 */
package com.dc.esb.log.handler.interfaces;

import java.io.File;

public interface ILogStorage {
	boolean store(File file, String content);
}
