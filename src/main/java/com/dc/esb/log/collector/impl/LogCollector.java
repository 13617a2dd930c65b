/*
 * Finds log files under a list of base directories and records each file found in a history map
 * keyed by absolute path. collect picks a filter by mode, has a FileTraveler walk every base path
 * with it, and then stores one CollectDescriber per result. The increment filter consults that
 * history. Running a COMPLETE collect first therefore seeds it, and a later INCREMENT collect
 * returns files never seen before or files whose stored describer's compareTo returns true.
 */
package com.dc.esb.log.collector.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.CollectDescriber;
import com.dc.esb.log.collector.Collectible;
import com.dc.esb.log.collector.enu.CollectMode;
import com.dc.esb.log.collector.traveler.Traveled;
import com.dc.esb.log.collector.traveler.impl.FileTraveler;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogCollector implements Collectible {
    /** 日志记录者对象 */
    private static MyLog LOG = MyLogHelper.getFactory().getLog(LogCollector.class);
    /** 日志搜集的历史纪录 */
    private Map<String, CollectDescriber> history = new ConcurrentHashMap<String, CollectDescriber>();
    /** 待搜索的文件夹 */
    private List<String> basePaths;
    /** 分隔符 */
    private static final String EXTRA_NAME_SEPERATOR = ".";
    /** 文件名后缀正则表达式因子 */
    private static final String EXTRA_NAME_END_REGEX = ".log";
    /** 文件名包含正则表达式因子 */
    private static final String EXTRA_NAME_CONTAIN_REGEX = ".log.";

    /**
     * 构造方法
     *
     * @param basePaths 待搜索的文件夹位置列表
     */
    public LogCollector(List<String> basePaths) {
        this.basePaths = basePaths;
    }

    /**
     * 根据模式枚举进行日志文件采集
     *
     * @param mode 模式枚举
     * @return List<File>
     */
    @Override
    public List<File> collect(CollectMode mode) {
        FileFilter filter = null;
        // A null mode throws here; every non-COMPLETE value, including INCREMENT, gets the
        // increment filter.
        if (mode.equals(CollectMode.COMPLETE)) {
            filter = new CompleteFilter();
        } else {
            filter = new IncrementFilter();
        }
        Traveled traveled = new FileTraveler();
        List<File> travelResult = new LinkedList<File>();
        // A failure in one base path stops the remaining paths, but files already gathered are
        // still recorded and returned.
        try {
            for (String basePath : this.basePaths) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(basePath);
                }
                travelResult.addAll(traveled.travel(basePath, filter));
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        // History is updated only after filtering, so the increment filter in this call compares
        // against the state left by earlier calls.
        for (File file : travelResult) {
            history.put(file.getAbsolutePath(), new CollectDescriber(file));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(travelResult.toString());
        }
        return travelResult;
    }

    private class CompleteFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            boolean isMatch = false;
            if (file.isDirectory()) {
                isMatch = true;
            } else {
                // The suffix starts at the first dot, so app.log and APP.LOG match, app.log.1
                // gives ".log.1" and is rejected, and a file name without a dot is rejected.
                int index = file.getName().indexOf(EXTRA_NAME_SEPERATOR);
                if (index > -1) {
                    String extraName = file.getName().substring(index);
                    isMatch = extraName.toLowerCase().endsWith(EXTRA_NAME_END_REGEX);
                }
            }
            return isMatch;
        }
    }

    private class IncrementFilter extends CompleteFilter {
        @Override
        public boolean accept(File file) {
            boolean isMatch = super.accept(file);
            // Files absent from history keep the suffix result; known files must also pass their
            // describer's compareTo.
            if (history.containsKey(file.getAbsolutePath())) {
                isMatch = isMatch && history.get(file.getAbsolutePath()).compareTo(file);
            }
            return isMatch;
        }
    }


}
