/*
 * Lazily creates and caches two CommandCenters, one for port 10000 (in) and one for port 10001
 * (out). After the first call, each getter returns the same instance.
 */
package com.dc.esb.container.lurker.impl;

public class CommandFactory {
    private static CommandCenter in_cmd_center = null;
    private static CommandCenter out_cmd_center = null;

    public static CommandCenter getInCmdCenter() {
        if (in_cmd_center == null)
            in_cmd_center = new CommandCenter(10000);
        return in_cmd_center;
    }

    public static CommandCenter getOutCmdCenter() {
        if (out_cmd_center == null)
            out_cmd_center = new CommandCenter(10001);
        return out_cmd_center;
    }
}
