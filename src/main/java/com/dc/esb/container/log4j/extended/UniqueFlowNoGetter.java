/*
 * Supplies the attribute that PatternLayout splices into log lines. It combines a flow number held
 * for each thread with one cluster name shared by all threads.
 */
package com.dc.esb.container.log4j.extended;

public class UniqueFlowNoGetter implements IAttributeGetter {
    private static String cluster = "";
    private static ThreadLocal<String> UNIQUEFLOWNO = new ThreadLocal<String>() {
        protected String initialValue() {
            return "";
        }
    };
    private StringBuffer buffer = new StringBuffer();

    @Override
    public String getAttribute() {
        buffer.setLength(0);

        String uniqueFlowNo = UNIQUEFLOWNO.get();

        // For flow "F1" and cluster "c1", the result is " [F1]  [c1] ". A flow explicitly set to
        // null prints as empty brackets.
        buffer.append(" [").append(uniqueFlowNo == null ? "" : uniqueFlowNo).append("] ");
        buffer.append(" [").append(cluster).append("] ");
        return buffer.toString();
    }

    public static String getUniqueFlowNo() {
        return UNIQUEFLOWNO.get();
    }

    public static void setUniqueFlowNo(String flowNo) {
        UNIQUEFLOWNO.set(flowNo);
    }

    /**
     * Static, so this changes the cluster shown on every thread's lines.
     */
    public static void setCluster(String property) {
        cluster = property;
    }
}
