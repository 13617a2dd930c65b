/*
 * Contract for filtering a list of data objects; filtering may throw.
 */
package com.dc.esb.log.collector.analyser;

import java.util.List;

public interface AnalyzeFilter {
    void filter(List<Object> datas) throws Exception;
}
