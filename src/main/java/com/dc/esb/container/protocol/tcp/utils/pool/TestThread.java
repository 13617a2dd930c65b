/*
 * Test worker that sends one fixed string through a shared SocketConnPool with the given handler,
 * then ends; run does not use the OneShotTimer it creates.
 */
package com.dc.esb.container.protocol.tcp.utils.pool;

import com.dc.esb.container.protocol.tcp.TCPDataHandler;

class TestThread extends Thread {
    SocketConnPool proxy;
    TCPDataHandler handler;
    boolean flag;
    OneShotTimer timer;


    public TestThread(SocketConnPool proxy, TCPDataHandler handler) {
        super("TestThread");
        this.proxy = proxy;
        this.handler = handler;
        timer = new OneShotTimer();
    }

    public void run() {
        proxy.send("abcdefghiljkjk", handler);
    }


}
