/*
 * Contract for reading one file under given conditions into bytes.
 */
package com.dc.esb.log.collector.analyser;

import java.io.File;
import java.util.Map;

public interface Readable {

	public byte[] read(File file, Map<String,Object> conditions);
}
