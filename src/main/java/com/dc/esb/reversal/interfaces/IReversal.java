/*
 * Contract for turning a request message string into a reversal response as bytes, reporting
 * failure with ReversalException.
 */
package com.dc.esb.reversal.interfaces;

import com.dc.esb.reversal.ReversalException;

public interface IReversal {

	byte[] reversal(String requestMess) throws ReversalException;

}
