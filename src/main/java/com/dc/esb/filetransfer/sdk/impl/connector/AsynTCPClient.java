/*
 * Opens an outbound TCP connection and, on a background thread, a TCPServer on a local port that
 * hands each inbound connection's bytes to the listener. send writes one request over the outbound
 * socket and then half-closes it. Replies are never returned from send; they can only reach the
 * caller through the listener passed to the constructor.
 */
package com.dc.esb.filetransfer.sdk.impl.connector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.filetransfer.sdk.interfaces.IClientConnector;
import com.dc.esb.filetransfer.sdk.interfaces.IReceiverListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class AsynTCPClient implements IClientConnector {
    private Socket clientSocket;
    private final static MyLog log = MyLogHelper.getFactory().getLog(AsynTCPClient.class);

    /**
     * Any IOException from connecting or from binding the local server is printed and swallowed.
     * If connecting fails, clientSocket stays null and no server thread starts. createClientSocket
     * receives 10 * 1000 = 10000 for both of its last two arguments.
     */
    public AsynTCPClient(String remoteHost, int remotePort, int localPort, IReceiverListener listener){
        try {
            clientSocket = TCPSourceHandler.createClientSocket(remoteHost, remotePort, 10 * 1000, 10 * 1000);
            // start() loops on accept and does not return while running, so it runs on a thread of
            // its own and the constructor returns after connecting.
            final TCPServer tcpServer = new TCPServer(localPort, listener);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        tcpServer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] send(byte[] bytes) {
        if(clientSocket==null){
            log.error("socket is null!");
        }
        try {
            OutputStream os = clientSocket.getOutputStream();
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (clientSocket != null) {
                try {
                    clientSocket.shutdownOutput();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Always returns null.
        return null;
    }
}
