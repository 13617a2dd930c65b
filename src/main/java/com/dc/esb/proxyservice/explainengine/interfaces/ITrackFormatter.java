/*
 * Renders a trace tree, given its root TrackNode, as a string.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.proxyservice.explainengine.impl.proxyengines.TrackNode;

public interface ITrackFormatter {
    public String format(TrackNode node);
}
