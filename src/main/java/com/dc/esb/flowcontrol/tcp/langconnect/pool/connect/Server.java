/*
 * Wraps one accepted socket on the listener side. init takes the socket's streams, both send
 * methods write through MessageUtil, and a ServerTask built over the shared server list runs on
 * thread t, which ServerListener starts after start. Location, server type, timestamp and pulse
 * time are set through setters and read by ServerListener to group, order and expire connections.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class Server implements SendService {
    private InputStream is;
    private OutputStream os;
    private Socket client;
    private ServerTask st;
    private Thread t;
    private ServerListener listener;
    private String timeStamp = "";
    private static final MyLog log = MyLogHelper.getFactory().getLog(Server.class);
    private String clientLocation = "";

    public void setClientLocation(String clientLocation) {
        this.clientLocation = clientLocation;
    }

    public String getClientLocation() {
        return this.clientLocation;
    }

    /**
     * Defaults to "1"; ServerListener treats a Server of type "2" as the pulse connection for its
     * location.
     */
    private String serverType = "1";

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerType() {
        return serverType;
    }

    private long currentPulseTime = 0;

    public void setCurrentPulseTime(long currentPulseTime) {
        this.currentPulseTime = currentPulseTime;
    }

    public long getCurrentPulseTime() {
        return currentPulseTime;
    }

    public Thread getT() {
        return t;
    }

    public Server(Socket client, ServerListener listener, List<Server> servers) {
        this.client = client;
        this.listener = listener;
        // The task and its thread are created here but not started; ServerListener starts getT()
        // only after start has opened the streams.
        this.st = new ServerTask(this, servers);
        this.t = new Thread(st);
    }

    public void start() throws IOException {
        init();
    }

    public void init() throws IOException {
        this.is = client.getInputStream();
        this.os = client.getOutputStream();
    }

    @Override
    public void asynSendMessage(Object... objects) throws IOException {
        MessageUtil.sendMessage(this.os, objects);
    }

    /**
     * Writes exactly as asynSendMessage does and always returns null, because no reply is read on
     * this side.
     */
    @Override
    public Object sendMessage(Object... objects) throws Exception {
        MessageUtil.sendMessage(this.os, objects);
        return null;
    }

    /**
     * Stops the task loop and closes the socket. With delete true it also removes itself from the
     * listener, which stopServers relies on; ServerListener.stop passes false because it clears
     * the list itself.
     */
    public void stop(boolean delete) {
        try {
            st.setStart(false);
            if (client != null && !client.isClosed()) {
                client.close();
            }
            if (log.isDebugEnabled()) {
                log.debug(client + " is closed!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even if close throws, so a second stop finds null and skips the close.
            client = null;
            if (delete) {
                this.listener.removeServer(this);
            }
        }

    }

    public InputStream getIs() {
        return is;
    }

    public OutputStream getOs() {
        return os;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

}
