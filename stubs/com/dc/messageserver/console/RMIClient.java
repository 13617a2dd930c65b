/*
 * Stand-in for the message server's RMIClient (the maker's product, served by no registry): asks a
 * running message server (the ServerManager stand-in) at host:port for its file persistences.
 */
package com.dc.messageserver.console;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;

public class RMIClient {

    private final String host;
    private final int port;

    private RMIClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static RMIClient getInstance(String host, int port) {
        return new RMIClient(host, port);
    }

    /** The persistences by name, each a FilePersistenceBean. */
    public Map getPersistences() throws IOException {
        Socket socket = new Socket(host, port);
        try {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[] { 0, "PERSISTENCES" });
            out.flush();
            Object[] reply = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
            if (reply[2] != null) {
                throw new IOException((String) reply[2]);
            }
            return (Map) reply[1];
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            socket.close();
        }
    }
}
