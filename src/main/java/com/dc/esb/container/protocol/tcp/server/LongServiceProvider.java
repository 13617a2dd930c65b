/*
 * Serves one accepted, long-lived TCP socket. run() loops reading frames with a TCPDataHandler,
 * skips health-probe and heartbeat frames, and hands each real frame to AsynEnterFrame on the same
 * thread. AsynEnterFrame unpacks an optional length-prefixed body plus header block, converts the
 * data by the request or response settings, and builds a context carrying the connector and socket
 * for frame.incomming. When the advanced parameter isCup is "true", a CupHeartBeatInThread waits
 * on the shared lock; reads and close() set acked and notify it, and a wait that ends with acked
 * still false restarts the paired connectors.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.messageserver.util.FormatHeaderUtilExt;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LongServiceProvider implements Runnable {

    private TCPProtocolConfig config;
    private IConnector connector;
    private Socket client = null;
    private BlockingPool<LongServiceProvider> pool = null;
    private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
    /**
     * Protocol mode from the connector: 0 and 1 build a fresh context in AsynEnterFrame, 2 a
     * cached one, and 1 on a non-server-side config also marks the provider as an async server.
     */
    private int mode;

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            LongServiceProvider.class);

    /**
     * Loop flag for both run() and the heartbeat watcher; only close() clears it.
     */
    private boolean started = true;
    /**
     * When true, each context gets asynTimeout and, if it can be resolved, a flowname.
     */
    private boolean isAsynServer = false;
    
    private boolean isCup = false;


    /**
     * Monitor shared by run(), close() and CupHeartBeatInThread for handing over acked and waking
     * the watcher.
     */
    private Object lock = new Object();

    private Thread listerer;

    /**
     * Starts the heartbeat thread from inside the constructor, so the watcher is already running
     * before run() is scheduled.
     */
    public LongServiceProvider(Socket client, IConnector connector, BlockingPool<LongServiceProvider> pool) {
        this.client = client;
        this.connector = connector;
        this.config = (TCPProtocolConfig) connector.getConfig();
        this.mode = connector.getProtocolMode();
        this.pool = pool;

        isAsynServer = (mode == 1)
                && !config.getServerSide();
        
        // Only a case-insensitive "true" enables the watcher; absent or other values leave isCup
        // false and no thread is created.
        String cupTag = config.getAdvancedParam("isCup");
        if(cupTag!=null&&cupTag.equalsIgnoreCase("true")){
        	listerer = new Thread(new CupHeartBeatInThread(),"Detect-Listener-"+config.getID());
        	listerer.start();
        	isCup = true;
        }
    }


    public void run() {
    	// Probe body defaults to "0000"; it is compared byte for byte against the frame using the
    	// platform default charset of getBytes().
    	String detectMsg = config.getAdvanced().getProperty("detect.message","0000");
    	TCPDataHandler handler = new TCPDataHandler(config);
        while (started && !client.isClosed()) {
        	
        	try {
        		// A true result from the health detector means the traffic was a probe, so the
        		// loop restarts without reading a frame.
        		if(PHealthDetector.dectect(client, client, ProtocolType.TCP)){
        			continue;
        		}

                byte[] bytes = null;
                try{
            		bytes = handler.read(client);
            		
            		if(isCup){
	                    // acked is set before the probe checks, so probe and empty frames also
	                    // count as a heartbeat for the watcher.
	                    synchronized (lock) {
	                    	acked = true;
	                        lock.notify();
						}
	                    
            			// An empty, non-null frame is treated as a probe and never reaches the
            			// adaptor frame.
            			if (bytes != null && bytes.length == 0){
            				if(log.isDebugEnabled()){
            					log.debug("当前消息为探测消息,localAddress="+client.getLocalSocketAddress()+"remoteAddress="+client.getRemoteSocketAddress());
            				}
            				continue;
            			}
            			if (Arrays.equals(bytes,detectMsg.getBytes())){
            				if(log.isDebugEnabled()){
            					log.debug("当前消息为探测消息("+new String(bytes)+"),localAddress="+client.getLocalSocketAddress()+"remoteAddress="+client.getRemoteSocketAddress());
            				}
            				continue;
            			}
            		}

            		// When the handler reports the peer closed, the provider leaves the pool and
            		// this thread ends.
            		if(handler.isClosedFlag()){
            			pool.remove(this);
            			return;
            		}
                	
                } catch (SocketException s){
                	// SocketException is rethrown so the outer handler closes the socket and
                	// recycles this provider.
                	throw s;
                }catch (IOException e) {
                	if(log.isErrorEnabled()){
                		log.error(ExceptionHelper.fullPrintException(e));
                	}
                	if(isCup){
	                    // Notifies without setting acked, so the watcher wakes with acked false
	                    // and restarts the connectors before this thread returns.
	                    synchronized (lock) {
	                        lock.notify();
	                        return;
						}
                	}
                	return;
            	}
                Object obj = null;
                String encoding = config.getReqConfig().getEncoding();
                if(ObjectHelper.isSerializableByte(bytes)) {
                	if(config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE){
                		obj = ObjectHelper.byteArrayToObject(bytes);
                	}
                } else {
	                if(config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
	                	try{
	                		obj = new String(bytes, encoding);
	                	}catch(UnsupportedEncodingException ex){
	                		ex.printStackTrace();
	                	}
	                } else {
	                	String transfer=config.getAdvancedParam("transferEncoding");
						transfer = transfer==null ? "false" : transfer;
	                	if(transfer.equalsIgnoreCase("true")){
	                		try{
		                		obj = new String(bytes, encoding).getBytes("utf-8");
		                	}catch(UnsupportedEncodingException ex){
		                		ex.printStackTrace();
		                	}
	                	}
	                }
                }
                
                // Called directly, not on a new thread, so each frame is fully delivered to
                // frame.incomming before the next read.
                new AsynEnterFrame(bytes).run();
        		
			} catch (SocketException e) {
				if(log.isErrorEnabled()){
					log.error(ExceptionHelper.fullPrintException(e));
            	}
				// After close() has cleared started, the loop ends without touching the socket or
				// the pool again.
				if(!started) break;
				if(client != null){
		        	try {
						client.close();
						client = null;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
			    }
                // client is non-null here only when close() threw, in which case the loop tries
                // again.
                if (client != null) continue;
                
                log.error("Connection error found! Start to recycle.");
                pool.remove(this);
                if(isCup){
                    synchronized (lock) {
                        // Wakes the watcher with acked false, which triggers the connector
                        // restart.
                        lock.notify();
					}
            	}
				break;
			}
        }
    }

    /**
     * Stops the read loop and sets acked before notifying, so the watcher's check passes and it
     * exits when it next sees started false.
     */
    public void close(){
    	started = false;
    	if(client!=null){
    		try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	if(isCup){
            synchronized (lock) {
            	acked = true;
                lock.notify();
			}
    	}
    }
    
    /**
     * Holds one received frame; despite the run() name it is not a Runnable and executes on the
     * caller's thread.
     */
    class AsynEnterFrame {
    	private byte[] bytes;
    	
    	public AsynEnterFrame(byte[] bytes) {
    		this.bytes = bytes;
		}
    	
    	public void run() {

            if(log.isDebugEnabled()){
            	log.debug("TCP mode is ‘long’");
            }

	            /*
				 * 从消息体中拆分出消息体和扩展报文头
				 */
			String deliverMode=config.getAdvancedParam("deliverMode");
			Map<String, String> appHeaders=new HashMap<String, String>();
			// out2out layout is a 4-byte big-endian length N, N body bytes, then header
			// properties; e.g. 20 bytes with N = 12 gives 12 body bytes and a 4-byte header block.
			if(deliverMode!=null&&deliverMode.equalsIgnoreCase("out2out")){
				int totalSize=bytes.length;
				byte[] originalDataLen=new byte[4];
				System.arraycopy(bytes,0,originalDataLen,0,4);
				int len=byteArrayToInt(originalDataLen,0);
				byte[] originalData=new byte[len];
				System.arraycopy(bytes,4,originalData,0,len);
	
				int propSize=totalSize-len-4;
				// With no trailing bytes, appHeaders stays an empty map.
				if(propSize>0){
					byte[] headProps=new byte[propSize];
					System.arraycopy(bytes,len+4,headProps,0,propSize);
					FormatHeaderUtilExt format = new FormatHeaderUtilExt();
			        appHeaders = format.bytes2map(headProps);
				}
				// From here on only the body is converted and delivered; the headers travel
				// through appHeaders.
				bytes=originalData;
	
			}

            // obj defaults to the raw bytes, which is what gets delivered when no conversion
            // applies.
            Object obj = bytes;
            String encoding = null;
            // Server-side configs interpret incoming data with the request settings, client-side
            // ones with the response settings.
            if(config.getServerSide()) {
				encoding = config.getReqConfig().getEncoding();
				if (bytes != null) {
					if (ObjectHelper.isSerializableByte(bytes)) {
						if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
							obj = ObjectHelper.byteArrayToObject((byte[]) obj);
						}
					} else {
						if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
							try {
								obj = new String(bytes, config.getReqConfig().getEncoding());
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
							}
						} else {
							// transferEncoding "true" re-encodes the bytes from the configured
							// charset to UTF-8; otherwise raw bytes pass through unchanged.
							String transfer = config.getAdvancedParam("transferEncoding");
							transfer = transfer == null ? "false" : transfer;
							if (transfer.equalsIgnoreCase("true")) {
								try {
									obj = new String(bytes, encoding).getBytes("utf-8");
								} catch (UnsupportedEncodingException ex) {
									ex.printStackTrace();
								}
							}
						}

					}
				}
			} else {
				encoding = config.getRespConfig().getEncoding();
				if (bytes != null) {
					if (ObjectHelper.isSerializableByte(bytes)) {
						if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
							obj = ObjectHelper.byteArrayToObject((byte[]) obj);
						}
					} else {
						if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
							try {
								obj = new String(bytes, config.getRespConfig().getEncoding());
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
							}
						} else {
							String transfer = config.getAdvancedParam("transferEncoding");
							transfer = transfer == null ? "false" : transfer;
							if (transfer.equalsIgnoreCase("true")) {
								try {
									obj = new String(bytes, encoding).getBytes("utf-8");
								} catch (UnsupportedEncodingException ex) {
									ex.printStackTrace();
								}
							}
						}

					}
				}
			}
			
			IBaseContext context = null;
        // A value other than 0, 1 or 2 leaves context null.
        switch (mode) {
			case 0:
			case 1:
				context = frame.createContext();

				if(deliverMode!=null&&deliverMode.equalsIgnoreCase("out2out")){
					// The MXSD_embedded header, when present, is decoded and its values are copied
					// into the new context as delocalized beans.
					String embeddedStr=appHeaders.get("MXSD_embedded");
					IEmbeddedContext mergeContext=embeddedStr!=null?ContextCoderDecoder.decode(embeddedStr):null;
					if(mergeContext!=null){
						((ITransferableContext)context).setDelocalizedBeans(mergeContext.getValues());
					}
				}

				break;
			case 2:
				context = frame.createCachedContext();
				break;
        }
        
        // A null or blank encoding is recorded as utf-8 in message_encoding.
        encoding = (encoding==null||encoding.trim().length()<=0) ? "utf-8" : encoding;
        ((ITransferableContext)context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);

        // obj is null when the frame itself was null or a conversion returned null; the error is
        // recorded on the context, which is still delivered.
        if (obj == null) {
			AdaptorHelper.setError(context, "ESB-E-000042", "TCP long server read data failed!");
		} else {
            ContextDataHelper.injectOriginalData(context, obj);

            if(log.isDebugEnabled()){
            	log.debug("TCPServer has received message:" + '\n'
                        + LogHelper.logData(null, context));
            }

            context.setLocalizedValue("connector", connector);
            context.setLocalizedValue("socket", client);
            context.setLocalizedValue("isAsynServer", isAsynServer);
            int nodeType = ESBConfig.getConfig().getNodeType();

            // Node type 1 marks the message as not needing a reply; every other type sets isReply
            // true.
            switch (nodeType){
                case 1 :
                    context.setLocalizedValue("isReply", false);
                    break;
                default:
                    context.setLocalizedValue("isReply", true);
            }
            if(isCup){
            	// Stores the receive time in milliseconds as a string.
            	context.setDelocalizedValue("ContainerTimeStamp", "" + System.currentTimeMillis());
            }
            if (isAsynServer) {
            	context.setLocalizedValue("asynTimeout", config.getRespConfig().getReadTimeout());
            	String configid = config.getID();    
				// A flowname is set only when exactly one service is mapped to this config id;
				// zero mappings log at debug, several log an error.
				List<String> services = ProtocolManagerContainer.getInstance().getServicesOnConfig(configid);
				String flowname = null;
				if(services == null || services.size() == 0){
					if(log.isDebugEnabled()){
						log.debug("Protocol <"+configid+"> is not mapped on any service flow! Flowname can not be determined.");
					}
				} else if(services.size() > 1){
					flowname = null;
					if(log.isErrorEnabled()){
						log.error("Protocol <"+configid+"> is mapped on multi service flow! Flowname can not be determined.");
					}
				} else {
					flowname = services.get(0);
					if(log.isDebugEnabled()){
						log.debug("Protocol <"+configid+"> is mapped on service flow <"+flowname+">");
					}
				}     
				if(flowname!=null && !flowname.equals("")){
					context.setDelocalizedValue("flowname", flowname);
				}
            }
            
		}
		// Runs for both the normal and the error context.
		frame.incomming(context, null, mode);
	}
    	
    	private void merge2Context(IBaseContext context, Map contextProp) {
			Iterator it = contextProp.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				context.setDelocalizedValue(entry.getKey(), entry.getValue());
			}
		}
    	
    	 /**
    	  * Reads four bytes as a big-endian int; bytes 00 00 01 02 give 258, and a first byte of
    	  * 0x80 or more gives a negative value.
    	  */
    	 public int byteArrayToInt(byte[] b, int offset) {
             int value = 0;
             for (int i = 0; i < 4; i++) {
                 int shift = (4 - 1 - i) * 8;
                 value += (b[i + offset] & 0x000000FF) << shift;
             }
             return value;
         }

    }
    

	/**
	 * Written under lock: set true by run() and close(), reset to false by the watcher before each
	 * wait.
	 */
	private boolean acked;
	
	/**
	 * Heartbeat watcher: waits detect.interval milliseconds, 30000 by default, for a read to set
	 * acked.
	 */
	class CupHeartBeatInThread implements Runnable{

		public void run() {
			String detect = config.getAdvanced().getProperty("detect.interval","30000");
        	long detectDelay = Long.parseLong(detect);
        	//信号量处理
        	boolean err = false;
        	while(started && !err){
        		try {
                    synchronized (lock) {
                    	acked = false;
                        // Returns on notify or timeout; acked tells the two apart.
                        lock.wait(detectDelay);
					}
        			// A wait that ends with acked false starts one restart and then ends the
        			// watcher through err.
        			if(!acked){
                		if(log.isErrorEnabled()){
                			log.error("端口"+config.getCommonConfig().getPort()+"在["+detect+"]毫秒内未检测到心跳探测信息..." +
                					"重启CUP协议对开始...");
                		}
                		
            			String inID = config.getID();
            			// The config id must contain '_'; e.g. "abc_in" yields the request
            			// connector id "abc_req".
            			String outID = inID.substring(0, inID.lastIndexOf('_'));
            			String reqID = outID + "_req";
                		
                		IConnector reqConnector = ProtocolManagerContainer.getInstance().getRuntimeConnector(reqID);
                		reConnect(connector,reqConnector);
                		err = true;
                	}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally{
					// Resets acked after each check so the next period starts unacknowledged.
					acked = false;
				}
        	}
		}

		/**
		 * Repeats the stop and start sequence with no pause until it completes without a
		 * ConnectException, and returns false only when either connector is null.
		 */
		private boolean reConnect(IConnector bankserver,IConnector reqconnector) {
			boolean reconnected = false;
			while(!reconnected && bankserver != null && reqconnector!=null){
        		try {
        			bankserver.stop();
        			reqconnector.stop();
					// The server connector is restarted only when nothing accepts connections on
					// its host and port.
					if(!isPortUsing(config.getCommonConfig().getHost(), config.getCommonConfig().getPort())){
						bankserver.start();
					}
					reqconnector.start();
					reconnected = true;
				} catch (ConnectException e) {
					e.printStackTrace();
					reconnected = false;
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			return reconnected;
		}
	}
	
	
	/**
	 * Returns true when a plain connection to host:port succeeds, false on any IOException; a name
	 * that cannot be resolved throws instead.
	 */
	private boolean isPortUsing(String host,int port) throws UnknownHostException {
		boolean flag = false;
		InetAddress theAddress = InetAddress.getByName(host);
		try {
			Socket socket = new Socket(theAddress,port);
			socket.close();
			flag = true;
		} catch (IOException e) {
		}
		return flag;
	}

}
