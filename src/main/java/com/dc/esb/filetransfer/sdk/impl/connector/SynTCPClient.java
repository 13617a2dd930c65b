package com.dc.esb.filetransfer.sdk.impl.connector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.filetransfer.sdk.interfaces.IClientConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends one message to the platform over TCP and waits for its reply on the same connection: the
 * request ends with a half-close, the reply with the peer's close.
 */
public class SynTCPClient implements IClientConnector {
    private final static MyLog log = MyLogHelper.getFactory().getLog(SynTCPClient.class);
    private String remoteHost;
    private int remotePort;

    public SynTCPClient(String remoteHost, int remotePort) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    @Override
    public byte[] send(byte[] bytes) {
        Socket socket = null;
        try {
            socket = TCPSourceHandler.createClientSocket(remoteHost, remotePort, 10 * 1000, 10 * 1000);
            OutputStream os = socket.getOutputStream();
            os.write(bytes);
            os.flush();
            // The half-close tells the peer the request is complete while the input side stays
            // open for the reply.
            socket.shutdownOutput();
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the peer closes the connection, since the reply carries no length of its
            // own.
            while ((n = is.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            log.error("send to " + remoteHost + ":" + remotePort + " failed", e);
            // Callers get null rather than an exception on any I/O failure, a timeout included.
            return null;
        } finally {
            if (socket != null) {
                try {
                    // Runs on every path so the socket is never left open.
                    socket.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
