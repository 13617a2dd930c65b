/*
 * Contract for collecting the files under a path that a filter accepts.
 */
package com.dc.esb.log.collector.traveler;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public interface Traveled {

    List<File> travel(String path, FileFilter filter) throws Exception;
}
