/*
 * Keeps one process-wide list of project names behind a lazily created single instance.
 */
package com.dc.esb.monitor.view.util;

import java.util.ArrayList;
import java.util.List;

public class ImportZipUtil {
    /**
     * Static, so every caller shares the same list whether or not getInstance was called;
     * setProjectList replaces the list object itself.
     */
    private static List<String> projectList = new ArrayList<>();
    private static ImportZipUtil instance = null;
    //获取单例对象
    public static ImportZipUtil getInstance(){
        // Checks twice so that only the first thread through the lock creates the instance.
        if (instance == null) {
            synchronized (ImportZipUtil.class) {
                if (instance == null) {
                    instance = new ImportZipUtil();
                }
            }
        }
        return instance;
    }

    public static List<String> getProjectList() {
        return projectList;
    }

    public static void setProjectList(List<String> projectList) {
        ImportZipUtil.projectList = projectList;
    }
}
