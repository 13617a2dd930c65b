package com.dc.eai.adapter;

/**
 * An incoming connector of the platform: run on its own thread, it listens for requests.
 */
public interface Connector extends Runnable {
}
