/*
 * Lazily creates one shared track output, chosen by TrackOutputType.getType(), using a null check,
 * a class lock and a second check so that concurrent first callers build it once. MONITOR yields
 * MonitorTrackOutput; CONSOLE and FILE both print the formatted node to standard output between
 * lines of asterisks.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.proxyservice.explainengine.interfaces.ITrackFormatter;

public class ProxyTrackOutputFactory {
    private static IProxyTrackOutput output;

    public static IProxyTrackOutput getOutput() {
        if (output == null) {
            synchronized (ProxyTrackOutputFactory.class) {
                if (output == null) {
                    TrackOutputType type = TrackOutputType.getType();
                    // A type matching neither case leaves output null, so the next call tries
                    // again and callers can receive null.
                    switch (type) {
                        case MONITOR:
                            output = new MonitorTrackOutput();
                            break;
                        case CONSOLE:
                        case FILE:
                            output = new IProxyTrackOutput() {
                                @Override
                                public void output(TrackNode node) {
                                    ITrackFormatter formatter = new TrackFormatter();
                                    System.out.println("*************");
                                    System.out.println(formatter.format(node));
                                    System.out.println("***************");
                                }
                            };
                            break;
                    }
                }
            }
        }
        return output;
    }
}
