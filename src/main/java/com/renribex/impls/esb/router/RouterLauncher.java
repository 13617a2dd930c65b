package com.renribex.impls.esb.router;

/**
 * Starts the router (Main) and keeps the time its start finished, against which containers and
 * the router tell messages sent before the start (cumulated messages) from new ones.
 */
public class RouterLauncher {
    private static long startedFinishTimeStamp = 0;

    public void start() {
        Main.main(new String[0]);
        // This is set only after Main.main returns. If the start throws, it stays 0.
        startedFinishTimeStamp = System.currentTimeMillis();
    }

    /**
     * Returns 0 until start() has run.
     */
    public static long getStartedTimeStamp() {
        return startedFinishTimeStamp;
    }
}
