/*
 * Registers one Server connection in a shared list, then serves it on the calling thread while a
 * second thread pings it. The heartbeat thread calls detect every 60 seconds. The calling thread
 * reads framed requests from the server's input stream, takes the first parameter as a command
 * name and hands the whole parameter list to the matching processor from CommandManager. Both
 * loops watch the start flag, and an I/O failure or end-of-stream in either loop stops the server
 * and ends that loop.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.CommandManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServerTask implements Runnable {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServerTask.class);

	private Server server = null;
	
	/**
	 * Read by both the reader loop and the heartbeat thread; setStart(false) makes each exit at
	 * its next check, though the reader may still be blocked inside a read.
	 */
	private Boolean start = true;
	
	/**
	 * List shared with other tasks; the add below happens while holding its monitor, so other code
	 * touching it should lock the same object.
	 */
	private List<Server> servers = null;
    
    public ServerTask(Server server, List<Server> servers) {
    	this.server = server;
    	this.servers = servers;
    }

    /**
     * One heartbeat send; an IOException propagates so the heartbeat thread can stop the server.
     */
    public void detect() throws IOException {
    	server.asynSendMessage();
    }
    
    public void run() {
            try {
            	
            	synchronized(servers)
            	{
            		servers.add(server);
            		if (log.isInfoEnabled()) {
            			log.info("Add " + server + " into ServerListener, now size is + " + servers.size());
            		}
            	}
            	
            	new Thread("flow-esb-server-detect")
            	{
            		public void run()
            		{
            			while (start) {
            				try {
								detect();
								// An InterruptedException that cuts this wait short is swallowed,
								// so the loop goes straight on to the next detect.
								Thread.sleep(60000);
							} catch (IOException e) {
								if (log.isWarnEnabled()) {
									log.warn("流控服务与" + server.getClientLocation() + "路ESB通信异常，请检查ESB服务与流控服务运行是否正常", e);
								}
								// A failed send is treated as a dead link: the server is stopped
								// and the heartbeat ends, while the reader loop runs until its own
								// read fails.
								server.stop(true);
								break;
							} catch (InterruptedException e) {
							}
            			}
            		}
            	}.start();
            	
            	
                int parameterCnt;
                while (start) {
                    try {
                    // A request is a 4-byte parameter count, then per parameter a 4-byte length
                    // followed by that many bytes; this call blocks until the count has fully
                    // arrived.
                    parameterCnt = MessageUtil.readParameterCount(server.getIs());
                    
                    if (log.isDebugEnabled()) {
                    	log.debug("接收请求时间戳：" + System.currentTimeMillis());
                    }
                    // A count of -1 ends the session; a count of 0 yields an empty list and no
                    // dispatch.
                    if (parameterCnt != -1) {
                    	List params = new ArrayList();
                        for(int i= 0;i<parameterCnt;i++) {
                        	if (log.isDebugEnabled()) {
                        		log.debug("Read ParameterLength <" + i + "> starts");
                        	}
                        	int paramLength = MessageUtil.readParameterLength(server.getIs());
	                        if (log.isDebugEnabled()) {
	                    		log.debug("Read ParameterLength <" + i + "> ends");
	                    	}
	                        if (log.isDebugEnabled()) {
                        		log.debug("Read Parameter <" + i + "> starts");
                        	}
                        	byte[] param = MessageUtil.readParameter(server.getIs(), paramLength);
                        	if (log.isDebugEnabled()) {
                        		log.debug("Read Parameter <" + i + "> ends");
                        	}
                        	params.add(param);
                        }

                        if (params.size() > 0) {
                        	byte[] bs = (byte[]) params.get(0);
                        	// Decoded with the platform default charset, as String.getBytes in
                        	// MessageUtil.sendMessage encodes it; commands CommandManager does not
                        	// know are silently ignored.
                        	String command = new String(bs);
                        	CommandManager cmm = CommandManager.getInstance();
                        	if (log.isDebugEnabled()) {
                        		log.debug("发送响应时间戳：" + System.currentTimeMillis());
                        	}
                        	if (cmm.containesCommand(command)) {
                        		// The processor gets the full list, command bytes still at index
                        		// 0; the call is asynchronous, so the reader goes back to the next
                        		// request at once.
                        		cmm.getCommandProcessor(command).asynExecuteService(server, command, params, null);
                        	}
                        }
                        // Runs for every request, dispatched or not, logging each parameter at
                        // warn level.
                        MessageUtil.handleParams(params);
                    }
                    else {
                    	server.stop(true);
                    	server.stop(true);
                    	break;
                    }
                    }
                    catch(Exception e) {
	            			// Also catches the EOFException from a peer closing mid-frame; the
	            			// exception itself is not passed to the log.
	            			log.error("流控服务与" + server.getClientLocation() + "路ESB通信异常，请检查ESB服务与流控服务运行是否正常");
                    	server.stop(true);
                    	break;
                    }
                }
                
            } catch (Exception e) {
                // Only reached for failures outside the reader loop, such as starting the
                // heartbeat thread.
                e.printStackTrace();
            }
    }   
    
    public void setStart(boolean start)
    {
    	this.start = start;
    }
}
