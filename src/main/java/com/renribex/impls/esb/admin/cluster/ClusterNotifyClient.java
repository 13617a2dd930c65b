/*
 * Sends one admin message to several loops in parallel on a cached thread pool and folds the
 * replies into a single JSON-style status. Each send clones the headers per loop and builds one
 * task per destination; executeTask runs them all with invokeAll, gathers results in task order
 * and passes them with the matching destinations to packResp. The caller either supplies a success
 * test or gets one that compares each reply byte by byte with ICompInvoker.SUCCESS.
 */
package com.renribex.impls.esb.admin.cluster;

import com.renribex.impls.esb.admin.cluster.interfaces.IIsSuccess;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ClusterNotifyClient {

    private ExecutorService executor = Executors.newCachedThreadPool();

    private static ClusterNotifyClient instance = new ClusterNotifyClient();

    private ClusterNotifyClient() {
    }

    public static ClusterNotifyClient instance() {
        return instance;
    }

    public byte[] executeTask(List<RunTask> taskList) {
        IIsSuccess defaultSucessImpl = new IIsSuccess() {
            @Override
            public boolean isSuccess(byte[] result) {
                return Arrays.equals(ICompInvoker.SUCCESS, result);
            }

        };
        return executeTask(taskList, defaultSucessImpl);
    }

    public byte[] executeTask(List<RunTask> taskList, IIsSuccess successImpl) {
        List<Future<byte[]>> list = null;
        try {
            // invokeAll waits for every task to finish and returns futures in the same order as
            // taskList, which the index pairing in packResp relies on.
            list = executor.invokeAll(taskList);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<byte[]> result = new ArrayList<byte[]>(list.size());
        for (Future<byte[]> future : list) {
            try {
                // A task that throws adds an empty reply, so each result stays matched to its
                // loop in packResp.
                result.add(future.get());
            } catch (Exception e) {
                e.printStackTrace();
                result.add(new byte[0]);
            }
        }
        // Destinations are collected in task order, so loops.get(i) names the loop that produced
        // results.get(i).
        List<String> loops = new ArrayList<String>();
        for (RunTask task : taskList) {
            loops.add(task.getDestination());
        }

        return packResp(loops, result, successImpl);

    }

    public byte[] send(List<String> loops, byte[] body, Properties headers,
            long timeOut) {
        // Set on the caller's headers before cloning, so every per-loop copy carries the admin
        // message type.
        headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        List<RunTask> tasks = new LinkedList<RunTask>();
        for (String esb : loops) {
            // Each task gets its own Properties object, so headers one task sets are not seen by
            // the others.
            Properties msgHeader = (Properties) headers.clone();
            tasks.add(new RunTaskSupportMQ(esb, body, msgHeader, timeOut));
        }
        return executeTask(tasks);
    }

    /**
     * Same fan-out as the other send, but builds plain RunTask objects and judges replies with the
     * given success test.
     */
    public byte[] send(List<String> loops, byte[] body, Properties headers,
            long timeOut, IIsSuccess isSuccess) {
        headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        List<RunTask> tasks = new LinkedList<RunTask>();
        for (String esb : loops) {
            Properties msgHeader = (Properties) headers.clone();
            tasks.add(new RunTask(esb, body, msgHeader, timeOut));
        }
        return executeTask(tasks, isSuccess);
    }

    /**
     * Example: loops [A, B] where only A's reply passes gives
     * {"detail":{"A":"SUCCESS","B":"FAILED"},"status":"FAILED"}; with no results it gives
     * {"status":"SUCCESS"}.
     */
    private byte[] packResp(List<String> loops, List<byte[]> results,
            IIsSuccess isSuccess) {
        boolean flag = true;
        StringBuilder builder = new StringBuilder();

        if (results.size() == 0) {
            builder.append("{\"status\":");
        } else {
            builder.append("{\"detail\":{");
            for (int i = 0; i < results.size(); i++) {
                byte[] rst = results.get(i);
                String loop = loops.get(i);

                builder.append("\"").append(loop).append("\":");

                if (isSuccess.isSuccess(rst)) {
                    builder.append("\"SUCCESS\"");
                } else {
                    flag = false;
                    builder.append("\"FAILED\"");
                }
                builder.append(",");
            }
            // Drops the trailing comma after the last loop entry.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("},\"status\":");
        }

        if (!flag) {
            builder.append("\"FAILED\"");
        } else {
            builder.append("\"SUCCESS\"");
        }
        builder.append("}");
        // Encoded with the platform default charset.
        return builder.toString().getBytes();
    }
}
