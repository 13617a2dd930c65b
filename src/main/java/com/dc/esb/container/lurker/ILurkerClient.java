/*
 * Sends one Statement and returns the Statement sent back.
 */
package com.dc.esb.container.lurker;

import com.dc.esb.container.lurker.impl.Statement;

import java.io.IOException;

public interface ILurkerClient {

	public Statement send(Statement statement) throws IOException;
}
