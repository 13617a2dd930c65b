/*
 * Sends a stop request to a running log application. main first refreshes the index file through
 * LogAutoBackPreLoader and then writes "stop" to a local TCP port. Any exception from either step
 * is printed and not rethrown. The args are not read.
 */
package com.dc.esb.log.launcher;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.LogAutoBackPreLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class LogStopper {
    /**
     * Default command port, replaced when the command.port system property is set.
     */
    private static int port = 9876;
    private static MyLog log = MyLogHelper.getFactory().getLog(LogStopper.class);


    public static void main(String[] args) {

        System.out.println("==>Stop logApp...");

        try {
            LogAutoBackPreLoader.refreshIndexFile();
            sendStopCommand();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendStopCommand() throws UnknownHostException, IOException {
        String _port = System.getProperty("command.port");

        // A blank or missing property keeps 9876; a non-numeric value throws
        // NumberFormatException, which main prints.
        if (_port != null && _port.trim().length() > 0)
            port = Integer.parseInt(_port.trim());

        if (log.isDebugEnabled())
            log.debug("command.port is >>" + port);

        // Connects only to the loopback address, so the stop command reaches an instance on the
        // same host.
        Socket socket = new Socket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        out.write("stop".getBytes("iso-8859-1"));
        out.flush();
        // Shutting down output signals end of stream, so the receiver can read the whole command
        // without a length prefix.
        socket.shutdownOutput();
        out.close();

        if (log.isDebugEnabled())
            log.debug("send stop command to port:" + port + " finish.");
    }

}
