/*
 * Analyses log files by picking a Processible for the requested analysis mode, setting its local
 * flag, then returning the result of processing the files with the given conditions.
 */
package com.dc.esb.log.collector.analyser;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.collector.analyser.processor.JournalProcessor;
import com.dc.esb.log.collector.analyser.processor.KeywordsProcessor;
import com.dc.esb.log.collector.analyser.processor.LineProcessor;
import com.dc.esb.log.collector.analyser.processor.StructureProcessor;
import com.dc.esb.log.collector.enu.AnalysisMode;

import java.io.File;
import java.util.List;
import java.util.Map;

/***
 * Description: 日志分析类
 */
public class LogAnalyser implements Analyzable {
    private static MyLog log = MyLogHelper.getFactory().getLog(LogAnalyser.class);
    private List<File> files;

    public LogAnalyser(List<File> files) {
        this.files = files;
    }

    @Override
    public Object analyze(List<File> files, Map conditions, AnalysisMode analysisMode, boolean isLocal) {
        // A null file list from the constructor yields an empty byte array, and nothing is
        // processed.
        if (this.files == null) {
            log.warn("No found any files, return the \"\" charators");
            return "".getBytes();
        }
        Processible processor = createProcessor(analysisMode);
        // setLocal runs before process, so the flag is already in place for that call.
        processor.setLocal(isLocal);
        return processor.process(files, conditions);
    }

    /**
     * Matches the mode with equals in the order JOURNAL, STRUCTURE, KEYWORDS, LINE; JOURNAL gets a
     * LineProcessor and LINE gets a JournalProcessor, and a mode that matches none returns null.
     */
    private Processible createProcessor(AnalysisMode analysisMode) {
        Processible processor = null;
        if (analysisMode.equals(AnalysisMode.JOURNAL)) {
            processor = new LineProcessor();
        } else if (analysisMode.equals(AnalysisMode.STRUCTURE)) {
            processor = new StructureProcessor();
        } else if (analysisMode.equals(AnalysisMode.KEYWORDS)) {
            processor = new KeywordsProcessor();
        } else if (analysisMode.equals(AnalysisMode.LINE)) {
            processor = new JournalProcessor();
        }

        return processor;
    }


	
}
