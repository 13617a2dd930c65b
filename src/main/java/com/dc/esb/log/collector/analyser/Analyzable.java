/*
 * Contract for analysing a list of log files under given conditions and an analysis mode,
 * returning an untyped result.
 */
package com.dc.esb.log.collector.analyser;

import com.dc.esb.log.collector.enu.AnalysisMode;

import java.io.File;
import java.util.List;
import java.util.Map;

/***
 * Description:
 *     分析日志接口定义类
 */
public interface Analyzable {
    public Object analyze(List<File> files, Map conditions, AnalysisMode analysisMode,boolean isLocal);
}
