/*
 * When sandbox.switch is "open" and attachment.port is set, opens a server socket on that port and
 * stores it in the static server field. It then starts two threads on that socket: an
 * AttachListener that serves connections, and an InnerThread that checks the configured port every
 * 10 seconds. When the port changes, the checker closes the socket, which also ends the listener's
 * accept loop. It then runs a new preload, which opens a socket on the new port.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.net.ServerSocket;

public class AttachMentPreloader extends AbstractPreLoader {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            AttachMentPreloader.class);
    private String port;
    private boolean switchopen;
    public static ServerSocket server =null;
    /* (non-Javadoc)
     * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
     */
    public void preload() throws ConfigException {
        port = ESBConfig.getConfig().getProperty("attachment.port");
        // Any value other than exactly "open", including an unset property, leaves the service
        // off.
        switchopen = ESBConfig.getConfig().getProperty("sandbox.switch",
                "close").equals("open");
        if (switchopen) {
            if(port==null||port.trim().length()==0){            
            if (log.isWarnEnabled()) {
                log.warn("attachment.port为空，附件下载服务端启动失败");
            }
            
        }else{
        
            try {
                    // A non-numeric port makes parseInt throw, and so does a failed bind. Both are
                    // caught below and only printed, and no listener is started.
                    server = new ServerSocket(Integer.parseInt(port));
                    new Thread(new InnerThread(server)).start();
                    new AttachListener(server).start();
                    if (log.isDebugEnabled()) {
                        log.debug("attachment.port=" + port + ",附件下载服务端启动成功");
                    }
                
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    }
    
    private class InnerThread implements Runnable {
        private ServerSocket server;
        
        public InnerThread(ServerSocket server){
            this.server=server;
        }
        //每隔10秒检查port变化
        public void run() {
            boolean flag=true;
            while (flag) {
                if(server.isClosed()){
                    flag=false;
                    continue;
                }
                String currentPort = ESBConfig.getConfig().getProperty("attachment.port");
                // port is the enclosing instance's field, holding the value read when this socket
                // was opened.
                if(!currentPort.trim().equals(port.trim())){
                    // port changed: close and restart on the new port
                    try {
                        server.close();
                        flag=false;
                        // The new instance reads both properties again, so if sandbox.switch was
                        // turned off at the same time, the service stays closed.
                        new AttachMentPreloader().preload();                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        //挂起10s
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
