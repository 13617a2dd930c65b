/*
 * Destination for a track node; implementations decide where it is written.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

public interface IProxyTrackOutput {
    void output(TrackNode node);
}
