/*
 * Starts a lurker server; configuration problems surface as ConfigException.
 */
package com.dc.esb.container.lurker;

import com.dc.esb.container.ConfigException;

public interface ILurkerServer {

    /**
     * @throws ConfigException 配置异常
     */
    public void start() throws ConfigException;

}
