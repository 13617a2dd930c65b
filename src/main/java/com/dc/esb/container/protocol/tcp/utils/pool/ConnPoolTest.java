package com.dc.esb.container.protocol.tcp.utils.pool;

import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

public class ConnPoolTest {
    public static void main(String[] args) {
        TCPProtocolConfig tconfig = new TCPProtocolConfig();
        TCPBaseConfig config = tconfig.getReqConfig();
        // A fixed-length framing policy of 27 for the request side.
        config.setPolicy("length:27");
        config.setConnectMode("long");
        config.setEncoding("UTF-8");
        config.setHost("127.0.0.1");
        config.setMultiPort("8888");
        config.setNThreads(5);
        config.setAction(3);
        config.setReadTimeout(10 * 1000);
        config.setConnectTimeout(10 * 1000);
        /*
         * 启动
         */
        SocketConnPool proxy = new SocketConnPool(5, 10, 10000, tconfig, 8888);
        TCPDataHandler handler = new TCPDataHandler(tconfig);
        TestThread temp;
        // Ten senders against a max of 10 connections, so every thread can get its own socket once
        // the extra 5 are created.
        for (int i = 0; i < 10; i++) {
            temp = new TestThread(proxy, handler);
            temp.start();
        }
    }

}
