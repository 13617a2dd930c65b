/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.interfaces.protocol;

import java.io.IOException;

public interface IServerConnect {
    void stop() throws IOException;
}
