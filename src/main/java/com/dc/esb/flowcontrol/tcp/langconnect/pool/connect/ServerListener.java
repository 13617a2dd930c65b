/*
 * Accepts flow-control client connections on one port and keeps Server objects in a list, shared
 * with each ServerTask and guarded by synchronizing on the list. start binds the socket and spawns
 * StartRun, whose thread accepts sockets and starts a Server for each one; stop closes every
 * Server and the socket. Location lookups return the type "2" Server first, and stopServers closes
 * a location's Servers stamped earlier than a given time. getInstance returns a lazily created
 * shared instance on the configured data port.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.interfaces.ITokenServerConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.PulseMonitorTask;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;

public class ServerListener {
    private int port = 0;
    private List<Server> servers = new ArrayList<Server>();
    private List<String> clientLocations = new ArrayList<String>();

    public int getPort() {
        return port;
    }

    private ServerSocket server;
    private static ServerListener me;
    private boolean isStart = false;

    private static final MyLog log = MyLogHelper.getFactory().getLog(ServerListener.class);

    /**
     * Synchronized so that concurrent first calls create only one instance; its port comes from
     * TokenServerConfig's data port.
     */
    public static synchronized ServerListener getInstance() {
        if ( me == null){
            ITokenServerConfig config = TokenServerConfig.getConfig();
            me = new ServerListener ( config.getDataPort() );
        }
        return me;
    }

    public ServerListener(int port) {
        if (log.isInfoEnabled()) {
            log.info("ServerListener:" + port + ",is created");
        }
        this.port = port;
        try {
            // Created unbound so that start can bind it; if creation fails, the field stays null
            // and start creates a new socket.
            server = new ServerSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() throws IOException {
        // Ports outside 0–65535 are only logged, and the method returns without throwing.
        if (this.port < 0 || this.port > 65535) {
            if (log.isErrorEnabled()) {
                log.error("Invalid prot: " + this.port + ", start ServerListner failed!");
            }
            return;
        }

        SocketAddress address = new InetSocketAddress(port);

        // stop sets the socket to null, so this check lets a stopped listener be started again.
        if (this.server == null) {
            server = new ServerSocket();
        }

        server.bind(address);
        // isStart must be true before the thread runs, because StartRun's loop exits as soon as it
        // reads false.
        this.isStart = true;
        synchronized (this.servers) {
            StartRun sr = new StartRun(server, this.servers, this);

            Thread t = new Thread(sr);
            t.start();
        }
    }

    /**
     * Closes each Server with delete false so that none calls removeServer during the iteration,
     * then clears the list and closes the socket, which makes a blocked accept in StartRun throw
     * and end that thread.
     */
    public void stop() {
        try {
            synchronized (this.servers) {
                Iterator<Server> i = servers.iterator();
                while (i.hasNext()) {
                    Server s = i.next();
                    if (s != null)
                        s.stop(false);
                }
                servers.clear();
                server.close();
                server = null;
                this.isStart = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the shared instance and schedules PulseMonitorTask with the configured pulse interval
     * on a daemon timer, first after 10 s and then every 10 s.
     */
    public static void main1(String... strings) {
        try {
            System.setProperty("com.dc.install_path", "D:\\bea\\user_projects\\esb_config\\flow_conf");
            ServerListener s1 = ServerListener.getInstance();

            s1.start();

            long pulseIntevalTime = TokenServerConfig.getConfig().getPulseIntervalTime();

            Timer timer = new Timer(true);
            timer.schedule(new PulseMonitorTask(pulseIntevalTime), 10 * 1000, 10 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs main and sub listeners on the fixed ports 8908 and 8909 and reads start: and stop:
     * commands from standard input until a line reads end.
     */
    public static void main2(String... strings) {
        System.setProperty("com.dc.install_path", "D:\\bea\\user_projects\\esb_config\\flow_conf");
        try {
            ServerListener main = new ServerListener(8908);
            ServerListener sub = new ServerListener(8909);
            main.start();
            sub.start();

            String line = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            Timer timer = new Timer(true);
            timer.schedule(new PulseMonitorTask(5 * 1000L), 10 * 1000, 10 * 1000);
            while (!(line = br.readLine()).equals("end")) {
                if (line.equals("start:main")) {
                    main.start();
                } else if (line.equals("start:sub")) {
                    sub.start();
                } else if (line.equals("stop:main")) {
                    main.stop();
                } else if (line.equals("stop:sub")) {
                    sub.stop();
                } else {
                    System.out.println(">>>>>>>>>" + line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String... strings) {
        main1(strings);
    }

    public boolean isStart() {
        return isStart;
    }

    public class StartRun implements Runnable {
        private ServerSocket server;
        private List<Server> servers;
        private ServerListener ls;
        private Executor executor;

        public StartRun(ServerSocket server, List<Server> servers, ServerListener ls) {
            this.server = server;
            this.servers = servers;
            this.ls = ls;
            executor = ESBConfig.createThreadPool("pool-flowcontrol-tcp-ServerListener");
        }

        public void run() {
            try{
                // Loops while the listener is started; an IOException from accept, including the
                // one raised when stop closes the socket, ends the thread.
                while (ls.isStart()) {
                    Socket s = server.accept();
                    try {
                        // Uses the same 61-second read timeout as ReConnect.
                        s.setSoTimeout(61*1000);
                        Server ss = new Server(s, ls, servers);
                        ss.start();
                        Thread t = ss.getT();
                        t.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            s.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }catch ( IOException e){
                e.printStackTrace();
            }
        }
    }

    public void removeServer(Server server) {
        synchronized (this.servers) {
            this.servers.remove(server);
            if (log.isInfoEnabled()) {
                log.info("Remove server " + server + " from ServerListener, now size is " + this.servers.size());
            }
        }
    }

    /**
     * Closes the Servers of the given location whose non-empty timestamp is numerically smaller
     * than timeStamp. With timeStamp 200, Servers stamped 100 and 150 are stopped, those stamped
     * 200 and 250 stay, and unstamped ones are skipped. Both values must parse as long, or
     * NumberFormatException is thrown.
     */
    public void stopServers(String timeStamp, String location) {
        long ts = Long.parseLong(timeStamp);
        List<Server> removed = new ArrayList<Server>();
        synchronized (this.servers) {
            for (Server s : this.servers) {
                if (!location.equals(s.getClientLocation())) {
                    continue;
                }
                String tss = s.getTimeStamp();
                if (tss.equals("")) {
                    continue;
                }
                if (ts > Long.parseLong(tss)) {
                    removed.add(s);
                }
            }
        }
        //the servers will be remove from this.servers by  ServerListener.removeServer
        for (int i = 0; i < removed.size(); i++) {
            Server s = removed.get(i);
            if (log.isDebugEnabled()) {
                log.debug("Stop old server [" + (i + 1) + "/" + removed.size() + "] " + s);
            }
            // The matches are collected first and stopped after the loop, so removeServer does not
            // change the list while it is being iterated.
            s.stop(true);
        }
    }

    /**
     * Matches locations case-insensitively and places the type "2" Server, if any, at index 0,
     * with the rest in list order. When several type "2" Servers match, only the last one found is
     * returned.
     */
    public List<Server> getServers(String clientLocation) {
        List<Server> result = new ArrayList<Server>();
        Server pulseServer = null;
        synchronized (this.servers) {
            for (Server item : servers) {
                if (item.getClientLocation().equalsIgnoreCase(clientLocation)) {
                    if (item.getServerType().equals("2")) {
                        pulseServer = item;
                    } else {
                        result.add(item);
                    }
                }
            }
        }
        if (pulseServer != null){
            result.add(0, pulseServer);
        }
        return result;
    }

    /**
     * Returns the first type "2" Server whose location matches case-insensitively, or null if none
     * matches.
     */
    public Server getPulseServer(String clientLocation) {
        Server result = null;
        synchronized (this.servers) {
            for (Server item : servers) {
                if (item.getClientLocation().equalsIgnoreCase(clientLocation)) {
                    if (item.getServerType().equals("2")) {
                        if (log.isDebugEnabled()) {
                            log.debug("Found pulse server: " + item.getCurrentPulseTime() + "/" + item.getTimeStamp());
                        }
                        result = item;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list are made to this listener's
     * list.
     */
    public List<String> getClientLocations() {
        return clientLocations;
    }


}
