package com.renribex.impls.esb.admin.cluster.interfaces;

/**
 * Handles one event. The result reports whether processing succeeded.
 */
public interface IEventProcessor
{

    public boolean process();
}
