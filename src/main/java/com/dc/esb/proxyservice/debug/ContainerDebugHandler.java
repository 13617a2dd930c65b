/*
 * Connects the container to a remote debug server over plain sockets. isDebug asks that server
 * whether a given proxy and service pair should break, and showDebugInfo pushes the serialized
 * context and data there. StartCallbackServer opens a local listener on the callback port, and
 * each connection on it is replayed through BrokenPointCallBacckProcess. The static settings, the
 * server socket, the accept thread and the begin flag are shared by all callers;
 * ContainerSetDebugModel changes the settings at runtime.
 */
package com.dc.esb.proxyservice.debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提供调试功能
 */
public class ContainerDebugHandler {

    //是否开启调试模式
    public static boolean DEBUG_MODEL = false;

    /**
     * These defaults stay in place until an admin request through ContainerSetDebugModel replaces
     * them.
     */
    public static String SERVER_IP_ADDRESS = "127.0.0.1";
    public static int SERVER_PORT = 7776;
    public static int SERVER_DEBUG_INFO_PORT = 7778;
    public static int DEBUG_CALL_BACK_PORT = 8888;
    private static ServerSocket server;
    private static Thread t;

    /**
     * 判断是否调试
     *
     * @param proxyServiceName
     * @param serviceName
     */
    public static boolean isDebug(String proxyServiceName, String serviceName) {
        Socket client = null;
        try {
            // The query is the string "proxy#service". Shutting down output marks the end of the
            // request, so the server can reply. Boolean.valueOf is true only for "true", ignoring
            // case, and any failure returns false.
            client = new Socket(SERVER_IP_ADDRESS, SERVER_PORT);
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            MessageUtil.sendMessage(os, new Object[]{proxyServiceName + "#" + serviceName});
            client.shutdownOutput();
            List<Object> params = MessageUtil.receiveMessage(is);
            String isdebug = (String) params.get(0);
            params.clear();
            return Boolean.valueOf(isdebug);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * 显示调试信息
     *
     * @param context
     * @param sdo
     */
    public static void showDebugInfo(byte[] context, byte[] sdo, String proxyServiceName, String serviceName) {

        Socket client = null;
        try {
            client = new Socket(SERVER_IP_ADDRESS, SERVER_DEBUG_INFO_PORT);
            OutputStream os = client.getOutputStream();
            // The local host address and callback port tell the debug server where to send the
            // resumed data; no reply is read.
            Object[] objects = new Object[]{context, sdo, InetAddress.getLocalHost().getHostAddress(), DEBUG_CALL_BACK_PORT, proxyServiceName, serviceName};
            MessageUtil.sendMessage(os, objects);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void main(String... strings) {
        ContainerDebugHandler.DEBUG_MODEL = true;
        ContainerDebugHandler.SERVER_IP_ADDRESS = "192.168.203.219";
        ContainerDebugHandler.SERVER_PORT = 7776;
        ContainerDebugHandler.StartCallbackServer(true);
        ContainerDebugHandler.StartCallbackServer(false);
        ContainerDebugHandler.StartCallbackServer(true);
    }

    /**
     * Shared loop flag; ServerStart keeps accepting only while it is true.
     */
    private static AtomicBoolean begin = new AtomicBoolean(true);

    /**
     * With true, it binds the shared socket to the callback port and starts a daemon accept
     * thread. With false, it closes the socket, waits until it reports closed, clears it, and ends
     * the accept loop.
     */
    public static void StartCallbackServer(boolean isDebug) {

        try {
            if (isDebug) {
                if (server == null) {
                    server = new ServerSocket();
                }
                server.bind(new InetSocketAddress(ContainerDebugHandler.DEBUG_CALL_BACK_PORT));
                begin.set(true);
                t = new Thread(new ServerStart(server));
                t.setDaemon(true);
                t.start();
            } else {
                if (server != null) {
                    // Closing the socket makes a blocked accept in ServerStart throw an
                    // IOException, which lets its loop check the begin flag again.
                    server.close();

                    while (!server.isClosed()) {
                        Thread.sleep(1000);
                    }

                    server = null;
                }
                begin.set(false);
                if (t != null) {
                    t.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class ServerStart implements Runnable {

        private ServerSocket server;

        public ServerStart(ServerSocket server) {
            this.server = server;
        }

        @Override
        public void run() {

            // Each accepted connection gets its own daemon thread, so a slow client does not hold
            // up accepting the next one.
            while (begin.get()) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(new ShowDebugInfo(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    public static class ShowDebugInfo implements Runnable {

        private Socket client;

        public ShowDebugInfo(Socket client) {
            this.client = client;
        }

        @Override
        public void run() {
            try {
                InputStream is = client.getInputStream();
                // Element 0 of the message must be the context bytes and element 1 the data bytes,
                // matching the first two fields that showDebugInfo sends.
                List<Object> params = MessageUtil.receiveMessage(is);
                byte[] context = (byte[]) params.get(0);
                byte[] sdo = (byte[]) params.get(1);
                params.clear();

                BrokenPointCallBacckProcess.process(context, sdo);
                // new String uses the platform default charset, so this print is only a rough view
                // of the binary data.
                System.out.println(new String(context));
                System.out.println(new String(sdo));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

}
