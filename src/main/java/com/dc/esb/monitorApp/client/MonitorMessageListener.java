/*
 * Serves monitor queries on one accepted connection. MessageListener reads command byte arrays and
 * replies with monitoring data, resource or thread data, or loop health, while HealthDetect sends
 * a one-byte heartbeat on the same handle every ten seconds. A read failure or heartbeat send
 * failure in either runnable stops both runnables and closes the shared channel.
 */
package com.dc.esb.monitorApp.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.client.cache.DataCache;
import com.dc.esb.monitorApp.client.cache.ResourceCache;
import com.dc.esb.monitorApp.communication.Command;
import com.dc.esb.monitorApp.communication.DataTransferHandle;
import com.dc.esb.monitorApp.data.loopstatus.LoopStatusResource;
import com.dc.esb.monitorApp.data.thread.ThreadResource;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IComposite;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MonitorMessageListener {
    private static MyLog logger = MyLogHelper.getFactory()
    	      .getLog(MonitorMessageListener.class);
	private MessageListener listener;

	private HealthDetect detect;

	/**
	 * 10 * 1000 = 10000 ms between heartbeats.
	 */
	private long time = 10 * 1000; // 探测间隔：亳秒

	public MonitorMessageListener(DataTransferHandle handle) {
		listener = new MessageListener(handle);
		detect = new HealthDetect(handle);
	}

	/**
	 * Each call starts two new threads; they end only through stop.
	 */
	public void start() {

		new Thread(listener).start();

		new Thread(detect).start();
	}

	class HealthDetect implements Runnable {
		private boolean isStarted = true;

		DataTransferHandle handle;

		public HealthDetect(DataTransferHandle handle) {
			this.handle = handle;
		}

		public void run() {
			while (isStarted) {
				try {
					// The probe is sent before sleeping, so the first heartbeat goes out right
					// away. A send IOException is taken to mean the connection is broken.
					handle.sendOneWay(new byte[] { 0 });
					Thread.sleep(time);
				} catch (InterruptedException e) {
					if(logger.isWarnEnabled()){
						logger.warn("探测被系统中断，重新开始探测", e);
					}
				} catch (IOException e) {
					if(logger.isWarnEnabled()){
						logger.warn("探测发现连接异常，关闭连接", e);
					}
					// Stopping both clears each runnable's own flag and closes the shared channel,
					// which ends the other loop as well.
					MonitorMessageListener.this.listener.stop();
					MonitorMessageListener.this.detect.stop();
				}
			}
		}

		public void stop() {
	    	isStarted = false;
	    	try {
				SocketChannel channel = handle.getChannel();
	    		// The isOpen check means that when both runnables call stop, only the first one
	    		// closes the channel.
	    		if(channel != null && channel.isOpen()){
	    			channel.close();
	    		}
			} catch (IOException e) {
				if(logger.isErrorEnabled()){
					logger.error("关闭连接发生异常", e);
				}
			}
	    }
		
	}

	class MessageListener implements Runnable {
		private boolean isStarted = true;

		DataTransferHandle handle;

		public MessageListener(DataTransferHandle handle) {
			this.handle = handle;
		}

		public void run() {
			while (isStarted) {
				byte[] message = null;
				try {
					message = handle.read();
					onMessage(message);
				} catch (Throwable e) {
					// message is still null when read itself failed, which selects the shorter log
					// form.
					if(message == null){
						logger.warn("Message handling failure message = null", e);
					} else {
						logger.warn("Message handling failure message = " + new String(message), e);
					}
					MonitorMessageListener.this.listener.stop();
					MonitorMessageListener.this.detect.stop();
				}
			}
		}

		private void onMessage(byte[] message) {
			// Commands are matched by byte content. An unknown command gets no reply, and the loop
			// keeps reading.
			if (Arrays.equals(Command.SELECT, message)) {
				try {
					byte[] rspMessage = DataCache.instance().getData()
							.toJsonString().getBytes("utf-8");
					if(logger.isDebugEnabled()){
						logger.debug("返回MonitorAPP的监控数据："
								+ new String(rspMessage, "utf-8"));
					}
					handle.sendOneWay(rspMessage);
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			} else if (Arrays.equals(Command.SELECTADNCLEAR, message)) {
				try {
					byte[] rspMessage = DataCache.instance().getData()
							.toJsonString().getBytes("utf-8");
					if(logger.isDebugEnabled()){
						logger.debug("返回MonitorAPP的监控数据："
								+ new String(rspMessage, "utf-8"));
					}
					handle.sendOneWay(rspMessage);
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
					// Returning here skips switchData, so the data survives a failed send and is
					// sent again on the next request.
					return;
				}
				// The switch happens only after the data has been sent.
				DataCache.instance().switchData();

			} else if (Arrays.equals(Command.SELECTRESOURCE, message)) {
				try {
					byte[] rspMessage = ResourceCache.instance()
							.getResourceUnit().toJson().getBytes("utf-8");
					if(logger.isDebugEnabled()){
						logger.debug("返回MonitorAPP的资源数据："
								+ new String(rspMessage, "utf-8"));
					}
					handle.sendOneWay(rspMessage);
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			} else if (Arrays.equals(Command.SELECT_THREAD_RESOURCE, message)) {
				try {
					// A fresh scan runs on each request, so the reply reflects the threads alive
					// at that moment.
					ThreadResource tr = new ThreadResource();
					tr.scanAllThreads();
					
					byte[] rspMessage = tr.toJson().getBytes("utf-8");
					if(logger.isDebugEnabled()){
						logger.debug("返回MonitorAPP的线程信息数据："
								+ new String(rspMessage, "utf-8"));
					}
					handle.sendOneWay(rspMessage);
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			} else if (Arrays.equals(Command.GET_LOOP_STATUS, message)) {
			    try {
                    String loop = ESBConfig.getConfig().getProperty("cluster.identify");

                    LoopStatusResource resource = new LoopStatusResource();
                    resource.setLoop(loop);

                    // Takes the status from getLoopStatus and sends it with the cluster.identify
                    // value as the loop name.
                    int status = getLoopStatus();

                    resource.setStatus(status);
                    if(logger.isDebugEnabled()){
                        logger.debug("返回MonitorAPP的loop信息数据："+resource);
                    }
                    byte[] rspMessage = resource.toString().getBytes("utf-8");
                    handle.sendOneWay(rspMessage);
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
		}

		public void stop() {
	    	isStarted = false;
	    	try {
				SocketChannel channel = handle.getChannel();
	    		if(channel != null && channel.isOpen()){
	    			channel.close();
	    		}
			} catch (IOException e) {
				if(logger.isErrorEnabled()){
					logger.error("关闭连接发生异常", e);
				}
			}
	    }

	}

    // 0 when every detected composite is healthy (or none exist), 1 otherwise
    private int getLoopStatus(){
        HashMap<IComposite,Boolean> status = HealthDetectImpl.getInstance().getAllStatus();
        Iterator<Boolean> values = status.values().iterator();
        if(status.size() == 0){
            return 0;
        }
        while (values.hasNext()){
            Boolean flag = values.next();
            // For example, statuses {true, true} give 0, while {true, false} return 1 at the
            // second value.
            if (flag == false){
                return 1;
            }
        }
        return 0;
    }

}
