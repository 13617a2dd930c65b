/*
 * Lazily created singleton that runs each submitted Runnable on one shared cached thread pool,
 * which starts threads as needed and reuses idle ones.
 */
package com.dc.esb.log.collector.analyser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyserService {
    private static AnalyserService instance;

    private AnalyserService() {
    }

    public static AnalyserService getInstance() {
        synchronized(AnalyserService.class) {
            if (instance == null) {
                instance = new AnalyserService();
            }
        }
        return instance;
    }

    private ExecutorService pool = Executors.newCachedThreadPool();

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
