/*
 * Value holder that pairs one log file with its CollectDescriber; setters can replace either field
 * after construction.
 */
package com.dc.esb.log.collector.analyser;

import com.dc.esb.log.collector.CollectDescriber;

import java.io.File;

/***
 * Description:
 *     日志分析类，保存某文件的分析结果
 */
public class Analysis {
    private File file;
    private CollectDescriber hisDesc;

    public Analysis(File file, CollectDescriber hisDesc) {
        this.file = file;
        this.hisDesc = hisDesc;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public CollectDescriber getHisDesc() {
        return hisDesc;
    }

    public void setHisDesc(CollectDescriber hisDesc) {
        this.hisDesc = hisDesc;
    }
}
