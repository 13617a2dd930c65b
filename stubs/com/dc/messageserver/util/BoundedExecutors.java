/*
 * Stand-in for the message server's BoundedExecutors (the maker's product, served by no registry):
 * the project holds the same factory in com.dc.esb.container.util.concurrent, so this hands on to it.
 */
package com.dc.messageserver.util;

public class BoundedExecutors extends com.dc.esb.container.util.concurrent.BoundedExecutors {
}
