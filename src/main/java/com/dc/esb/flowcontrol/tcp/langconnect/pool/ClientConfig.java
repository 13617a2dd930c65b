/*
 * Holds client connection settings in static fields, so there is one process-wide copy shared by
 * every caller. It covers the main and backup server address and port, wait times, flow names and
 * the pool size. Access is plain getters and setters, with no validation and no synchronization.
 * sleepTime starts at 2000 and intervalTime at 1000. All other int fields are 0 and all Strings
 * are null until their setter runs.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

public class ClientConfig {
    private static String serverIp; // TCP服务器IP
    private static int commandServerPort;// 获取令牌TCP服务器端口号
    private static String subServerIp; // 备用TCP服务器IP
    private static int subCommandServerPort; // 备用，获取令牌TCP服务器端口号
    /**
     * Like every unset int field here, this stays 0 until setFlowWaitTime is called.
     */
    private static int flowWaitTime;
    private static long sleepTime = 2000; // 连接时间间隔
    private static long intervalTime = 1000; // 心跳时间间隔
    private static String mainFlowName;
    private static String subFlowName;
    /**
     * ConnectorManager.getClient uses this as its poll timeout in milliseconds; left at 0, the
     * poll returns at once, giving null whenever the queue is empty.
     */
    private static int getConnectionWaitTime;
    private static int longConnectionPoolSize;

    public static int getLongConnectionPoolSize() {
        return longConnectionPoolSize;
    }

    public static void setLongConnectionPoolSize(int longConnectionPoolSize) {
        ClientConfig.longConnectionPoolSize = longConnectionPoolSize;
    }

    public static int getGetConnectionWaitTime() {
        return getConnectionWaitTime;
    }

    public static void setGetConnectionWaitTime(int getConnectionWaitTime) {
        ClientConfig.getConnectionWaitTime = getConnectionWaitTime;
    }

    public static String getMainFlowName() {
        return mainFlowName;
    }

    public static void setMainFlowName(String mainFlowName) {
        ClientConfig.mainFlowName = mainFlowName;
    }

    public static String getSubFlowName() {
        return subFlowName;
    }

    public static void setSubFlowName(String subFlowName) {
        ClientConfig.subFlowName = subFlowName;
    }

    public static int getFlowWaitTime() {
        return flowWaitTime;
    }

    public static void setFlowWaitTime(int flowWaitTime) {
        ClientConfig.flowWaitTime = flowWaitTime;
    }

    public static String getServerIp() {
        return serverIp;
    }

    public static void setServerIp(String serverIp_) {
        serverIp = serverIp_;
    }

    public static int getCommandServerPort() {
        return commandServerPort;
    }

    public static void setCommandServerPort(int commandServerPort_) {
        commandServerPort = commandServerPort_;
    }

    public static long getSleepTime() {
        return sleepTime;
    }

    public static void setSleepTime(long sleepTime) {
        ClientConfig.sleepTime = sleepTime;
    }

    public static String getSubServerIp() {
        return subServerIp;
    }

    public static void setSubServerIp(String subServerIp) {
        ClientConfig.subServerIp = subServerIp;
    }

    public static int getSubCommandServerPort() {
        return subCommandServerPort;
    }

    public static void setSubCommandServerPort(int subCommandServerPort) {
        ClientConfig.subCommandServerPort = subCommandServerPort;
    }

    public static long getIntervalTime() {
        return intervalTime;
    }

    public static void setIntervalTime(long intervalTime) {
        ClientConfig.intervalTime = intervalTime;
    }
}
