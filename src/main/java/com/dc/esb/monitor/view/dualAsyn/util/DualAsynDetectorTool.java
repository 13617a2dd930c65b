/*
 * Probes whether a dual-async address is reachable. telnet opens and closes a TCP socket, jms
 * looks up a queue connection factory and a queue through JNDI, and analysePing reads the lines of
 * ping output. TCPHandler runs a command and collects its trimmed, lowercased, non-blank output
 * lines, which is the form analysePing matches against, and isWin picks which ping output format
 * is parsed.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.renribex.impls.esb.ESBConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * @description 用来检测地址档案对应的地址是否有效
 */
public class DualAsynDetectorTool {
	private final static MyLog log = MyLogHelper.getFactory().getLog(DualAsynDetectorTool.class);
	/**
	 * True when the os.name system property contains "Windows"; it is read once, when the class
	 * loads.
	 */
	public static boolean isWin = System.getProperty("os.name").indexOf("Windows") >= 0 ? true : false;
	
    public boolean ping(String ip, int times) {
        return true;
    }
	
    public Map<String,String> getResult(){
    	return null;
    }
    
    /**
     * Scans the lines in order and returns at the first summary line it finds; with no such line,
     * including an empty list, the result is false. On Windows it compares the text between the
     * first '(' and ')' of a line starting with "packets:". For example, "packets: sent = 4,
     * received = 0, lost = 4 (100% loss)," gives "100% loss" and so false. Elsewhere it checks the
     * line after "... ping statistics ---" for " 100% packet loss,"; the sample in main has "1%
     * packet loss", so it gives true.
     */
    public boolean analysePing(List<String> responses) {
        int size = responses.size();
        for(int i = 0 ; i < size ; i ++) {
            String response = responses.get(i);
            if(!response.equalsIgnoreCase("")){
	            response = response.toLowerCase();
	            if(isWin) {
	                if(response.startsWith("packets:")) {
	                    String ttl = response.substring(response.indexOf("(") + 1,response.indexOf(")"));
	                    if(ttl.equalsIgnoreCase("100% loss")) {
	                        return false;
	                    }else return true;
	                }
	            }else{
	                if(response.endsWith("ping statistics ---")) {
	                    response = responses.get(i+1);
	                    if(response.contains(" 100% packet loss,")) {
	                        return false;
	                    }else return true;
	                }
	            }
            }
        }
        return false;
    }
    
    public boolean jms(String queueName,String jndiFactory,String connFactory,String providerUrl) {
    	// Joins the three JNDI settings with '#' in the order context factory, provider URL,
    	// connection factory, and passes them with the queue name and an empty third argument.
    	DualAsynPAddress address = new DualAsynPAddress(queueName,jndiFactory + "#" + providerUrl + "#" + connFactory,"");
    	return jms(address);
    }
    
    public boolean jms(DualAsynPAddress address) {
    	JMSHandler handler = new JMSHandler(address);
    	return handler.run();
    }
    /**
     * 作用：检测方法是使用socket去测试是否有链接，如果有则肯定是没有超时的
     * 
     * 
     * 
     * @param ip，远程服务器ip
     * @param port 远程服务的端口号
     * @param timeout，超时时间，但是目前设定的是固定值—1000ms
     * @return 链接测试结果
     */
    public boolean telnet(String ip,int port,int timeout) {
    	Socket socket = new Socket();
    	try {
	    	if(log.isDebugEnabled()){
				log.debug("开始创建链接,超时设定:"+ 1000 + "ms ");
			}
			// Any failure to connect is logged and falls through to false. The finally block
			// closes the socket on both paths, so true only shows that a connection could be made.
			socket.connect(new InetSocketAddress(ip, port), 1000);
			
			if(log.isDebugEnabled()){
				log.debug("链接上: "+ip+":"+port);
			}
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e,e);
			}
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error(e,e);
				}
			}
		}
		return false;
    }
    
    class JMSHandler {
    	private DualAsynPAddress address;
    	public JMSHandler(DualAsynPAddress address){
    		this.address = address;
    	}
    	
    	/**
    	 * Returns true only when both JNDI lookups yield non-null objects. If createContext
    	 * returned null, the first lookup throws; that, like any other Throwable, is logged at
    	 * info level and gives false. The context is closed in finally on every path.
    	 */
    	public boolean run(){
    		Context ctx = null;
    		QueueConnectionFactory qconFactory = null;
    		Queue queue = null;
    		try {
    			ctx = createContext(address);
    			qconFactory = (QueueConnectionFactory) ctx.lookup(address.getQueueConnFactory());
    			if (qconFactory == null) {
    				return false;
    			}
    			queue = (Queue) ctx.lookup(address.getName());
    			if (queue == null) {
    				return false;
    			}
    			return true;
    		} catch (Throwable t) {
    			if (log.isInfoEnabled()) {
    				log.info("队列测试失败:" + t);
    			}
    		} finally {
    			if (queue != null) {
    				queue = null;
    			}
    			if (qconFactory != null) {
    				qconFactory = null;
    			}
    			if (ctx != null) {
    				try {
    					ctx.close();
    				} catch (NamingException ex) {
    					if (log.isErrorEnabled()) {
    						log.error(ex,ex);
    					}
    				}
    				ctx = null;
    			}
    		}
    		return false;
    	}
    	
    	private Context createContext(DualAsynPAddress address) throws NamingException {
    		Properties env = new Properties();
    		env.put(InitialContext.INITIAL_CONTEXT_FACTORY, address.getJNDIContextFactory());
    		env.put(InitialContext.PROVIDER_URL, address.getProviderURL());
    		String jndiFactory = address.getJNDIContextFactory();
    		// For the IBM MQ WMQ context factory, the authentication and principal come from
    		// ESBConfig. The principal is also written to the JVM-wide user.name system property,
    		// which every other reader of that property in the process then sees.
    		if ("com.ibm.mq.jms.context.WMQInitialContextFactory".equals(jndiFactory)) {
    			env.setProperty(Context.SECURITY_AUTHENTICATION, ESBConfig.getConfig().getProperty(Context.SECURITY_AUTHENTICATION));
    			env.setProperty(Context.SECURITY_PRINCIPAL, ESBConfig.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
    			System.getProperties().setProperty("user.name",ESBConfig.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
    		}
    		try {
    			Context ctx = new InitialContext(env);
    			return ctx;
    		} catch (Throwable th) {
    			if (log.isErrorEnabled()) {
    				log.error("队列测试失败:" + th);
    			}
    			// Returning null instead of throwing makes run fail on its first lookup.
    			return null;
    		}
    	}
    }
    
    class TCPHandler {
    	private String cmd;
    	private List<String> response;
    	public TCPHandler(String cmd,List<String> response){
    		this.cmd = cmd;
    		this.response = response;
    	}
    	public void run(){
    		InputStream is = null;
    		try {
    			Runtime runtime = Runtime.getRuntime();
    			// Only standard output is read. An IOException from starting or reading the
    			// process is swallowed, which leaves whatever lines were already added in the
    			// caller's list.
    			Process process = runtime.exec(cmd);
    			is = process.getInputStream();
    			BufferedReader br = new BufferedReader(new InputStreamReader(is));
    			String res = null;
    			while ((res = br.readLine()) != null)
    			{
    				res = res.trim();
    				res = res.toLowerCase();
    				if(res.equals("")) continue;
    				response.add(res);
    			}
    		} catch (IOException ex){
    			
    		} finally {
    			try {
    				if (is != null){
    					is.close();
    					is = null;
    				}
    			} catch (IOException ex) {
    			}
    		}
    	}
    }

	public final static void main(String[] args) {
		DualAsynDetectorTool dt = new DualAsynDetectorTool();
		System.out.println(dt.ping("192.168.201.27",1));
		List<String> list = new ArrayList<String>();
		list.add("--- 192.168.203.223 ping statistics ---");
		list.add("1 packets transmitted, 0 received, 1% packet loss, time 0ms");
		System.out.println(dt.analysePing(list));
	}
}
