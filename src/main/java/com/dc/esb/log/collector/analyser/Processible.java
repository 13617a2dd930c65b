/*
 * Contract for processing log files under conditions, with a local flag set through setLocal.
 */
package com.dc.esb.log.collector.analyser;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface Processible {
    public Object process(List<File> files,Map conditions);
    void setLocal(boolean isLocal);
}
