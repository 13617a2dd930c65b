/*
 * Callable job that collects log files from the configured paths and analyses them. init must run
 * before call: it creates the LogCollector and, in INCREMENT mode, runs one COMPLETE collect to
 * fill the collector's history. call then collects with the configured mode and hands the files to
 * a LogAnalyser together with the conditions, analysis mode and local flag. It returns the
 * analyser's result.
 */
package com.dc.esb.log.collector.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.Collectible;
import com.dc.esb.log.collector.analyser.Analyzable;
import com.dc.esb.log.collector.analyser.LogAnalyser;
import com.dc.esb.log.collector.enu.AnalysisMode;
import com.dc.esb.log.collector.enu.CollectMode;
import com.dc.esb.log.collector.impl.LogCollector;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class LogCollectService implements Callable<Object> {
    /** 日志记录者对象 */
    private static MyLog LOG = MyLogHelper.getFactory().getLog(LogCollectService.class);
    /** 文件路径列表 */
    private List<String> filePaths;
    /** 搜集日志方式 */
    private CollectMode mode;
    /** 分析日志方式 */
    private AnalysisMode ayalysisMode;
    /** 日志搜集接口 */
    private Collectible collectible;
    private boolean isLocal;
    private Map conditions;

    /**
     * 构造方法
     *
     * @param filePaths    文件路径列表
     * @param mode         搜集日志方式
     * @param analysisMode 分析日志方式
     * @param conditions   查询条件
     * @param isLocal      是否本地日志
     */
    public LogCollectService(List<String> filePaths, CollectMode mode, AnalysisMode analysisMode, Map conditions, boolean isLocal) {
        this.filePaths = filePaths;
        this.mode = mode;
        this.ayalysisMode = analysisMode;
        this.conditions = conditions;
        this.isLocal = isLocal;
    }

    /**
     * 初始化方法
     */
    public void init() {
        collectible = new LogCollector(filePaths);
        if (mode.equals(CollectMode.INCREMENT)) {
            try {
                collectible.collect(CollectMode.COMPLETE);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Object call() throws Exception {
        Object result = null;
        try {
            long startTime = System.currentTimeMillis();
            // collectible is set only by init; if call runs first, the resulting exception is
            // caught below and call returns null.
            List<File> collectResult = collectible.collect(mode);
            Analyzable analyzable = new LogAnalyser(collectResult);
            result = analyzable.analyze(collectResult, this.conditions, this.ayalysisMode, this.isLocal);
            LOG.debug("analyze log time :" + (System.currentTimeMillis() - startTime));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

}
