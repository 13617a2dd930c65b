/*
 * Exchanges one serialized Statement with a server on localhost per call. The request is converted
 * to bytes with ObjectHelper and written. The output side is then shut down so the server sees the
 * end of the request. The whole reply is read until the server closes its side, then converted
 * back into a Statement.
 */
package com.dc.esb.container.lurker.impl;

import com.dc.esb.container.lurker.ILurkerClient;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class LurkerClientImpl implements ILurkerClient {

    int port;

    public LurkerClientImpl(int port) {
        this.port = port;
    }

    @Override
    public Statement send(Statement statement) throws IOException {
        // A new connection for each call, to the port fixed in the constructor.
        Socket socket = new Socket("localhost", port);
        byte[] bytes = ObjectHelper.objectToByteArray(statement);
        OutputStream os = socket.getOutputStream();
        InputStream is = socket.getInputStream();
        os.write(bytes);
        os.flush();
        // Half-closes the socket. The server can read to end-of-stream, and the reply can still be
        // read.
        socket.shutdownOutput();

        byte[] cache = new byte[8192];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int len;
        // Reads in 8192-byte chunks until -1, so the reply is complete only once the server closes
        // the connection.
        while ((len = is.read(cache)) != -1) {
            buffer.write(cache, 0, len);
        }
        byte[] result = buffer.toByteArray();
        // Throws ClassCastException if the reply is not a Statement.
        Statement s = (Statement) ObjectHelper.byteArrayToObject(result);
        socket.close();
        return s;
    }

}
