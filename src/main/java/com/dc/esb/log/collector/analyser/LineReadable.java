/*
 * Interface with no methods; it only marks the types that implement it.
 */
package com.dc.esb.log.collector.analyser;

public interface LineReadable {
}
