/*
 * Probes whether remote endpoints answer: a TCP connect with a one-second timeout, a JNDI lookup
 * of a JMS queue and its connection factory, and a reading of captured ping output. The string
 * form of jms packs its settings into one PAddress and hands off to the PAddress form, which
 * builds a new JMSHandler per call, so no state carries between probes. TCPHandler runs an
 * external command and collects its output lines, and analysePing reads such lines in the format
 * that isWin, fixed once at class load from os.name, selects.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.config.beans.PAddress;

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

public class DetectorTool {
  private static final MyLog log = MyLogHelper.getFactory().getLog(DetectorTool.class);
  /**
   * A case-sensitive substring test on os.name, evaluated once when the class loads; it decides
   * which ping output format analysePing expects.
   */
  public static boolean isWin = System.getProperty("os.name").indexOf("Windows")>=0;
  
  // always reports the host as reachable
  public boolean ping(String ip, int times){
    return true;
  }
  public Map<String,String> getResult(){
	  return null;
  }
  
  /**
   * Returns the verdict of the first summary line it finds, and false when none is found,
   * including for an empty list. Lowercasing each line first is what lets "packets:" match the
   * capitalised Windows output.
   */
  public boolean analysePing(List<String> response){
    int size = response.size();
    for(int i=0;i<size;i++){
      String res = response.get(i);
      if(res.equalsIgnoreCase("")) continue;
      res = res.toLowerCase();
      if(isWin){
        if(res.startsWith("packets:")){
          //Packets: Sent = 1, Received = 1, Lost = 0 (0% loss)
          String ttl = res.substring(res.indexOf("(")+1,res.indexOf(")"));
          if(ttl.equalsIgnoreCase("100% loss")){
            return false;
          }else{
            return true;
          }
        }else{
          continue;
        }
      }else{
        if(res.endsWith("ping statistics ---")){
          // The line after the statistics header is read as given, without lowercasing. With the
          // sample in main, "1 packets transmitted, 0 received, 1% packet loss, time 0ms" lacks "
          // 100% packet loss," and so yields true.
          res = response.get(i+1);
          if(res.contains(" 100% packet loss,")){
            return false;
          }else{
            return true;
          }
        }
      }
    }
    return false;
  }
  
  public boolean jms(String queueName,String jndiFactory,String connFactory,String providerUrl){
	  // The packed order is factory#URL#connection factory, not the argument order:
	  // jms("Q","F","CF","U") builds PAddress("Q", "F#U#CF", "").
	  PAddress address=new PAddress(queueName,jndiFactory+"#"+providerUrl+"#"+connFactory,"");
	  return jms(address);
  }
  
  
  public boolean jms(PAddress address){
    JMSHandler handler = new JMSHandler(address);
    return handler.run();
  }
  
  /**
   * True once a connection is made within 1000 ms; any exception, such as a timeout, refusal or
   * unknown host, gives false. The socket is closed in finally on both paths, so a successful
   * probe opens a connection and drops it at once.
   */
  public boolean telnet(String ip,int port,int retries){
    Socket socket =new Socket();
    
    try{
    	
      if(log.isDebugEnabled()){
    	  // The 1000 in this message is a separate literal from the timeout passed to connect
    	  // below; change both together.
    	  log.debug("\u5f00\u59cb\u521b\u5efa\u94fe\u63a5,\u8d85\u65f6\u8bbe\u5b9a:"+1000+"ms ");
      }
      socket.connect(new InetSocketAddress(ip, port),1000);
      
      if(log.isDebugEnabled()){
        log.debug("\u94fe\u63a5\u4e0a: "+ip+":"+port);
      }
      return true;
    }catch(Exception e){
      if(log.isErrorEnabled()){
        log.error("ip:"+ip+"port:"+port+"\u8282\u70b9\u72b6\u6001\u5173\u95ed\uff01");
      }
      return false;
    }finally{
      try {
        socket.close();
      } catch (IOException e) {
        if(log.isErrorEnabled()){
          log.error(e,e);
        }
      }
    }
  }
  
  /**
   * Runs cmd through Runtime.exec and appends each non-blank stdout line, trimmed and lowercased,
   * to the caller's list. An IOException ends reading silently and leaves whatever lines were
   * already added.
   */
  class TCPHandler{
    private List<String> response;
    private String cmd;
    public TCPHandler(String cmd,List<String> response){
      this.cmd = cmd;
      this.response = response;
    }
    
    public void run(){
      InputStream is = null;
      try{
        Runtime runtime = Runtime.getRuntime(); 
        Process process = runtime.exec(cmd);
        is = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String res = null;
        while((res=br.readLine())!=null){
          res = res.trim();
          res = res.toLowerCase();
          if(res.equals("")) continue;
          response.add(res);
        }
      }catch(IOException e){
        
      }finally{
        if(is!=null){
          try {
            is.close();
          } catch (IOException e) {
            
          }
        }
      }
    }
  }
  
  class JMSHandler{
    private PAddress address;
    
    public JMSHandler(PAddress address){
      this.address = address;
    }
    
    /**
     * Success means both the connection factory name and the queue name resolve in JNDI to
     * non-null objects. No connection is opened and nothing is sent.
     */
    public boolean run(){
      Context ctx = null;
      QueueConnectionFactory qconFactory = null;
      Queue queue = null;     
      try{
        ctx = this.createContext(this.address);
        qconFactory = (QueueConnectionFactory)ctx.lookup(this.address.getQueueConnFactory());
        if(qconFactory==null) return false;
        queue = (Queue)ctx.lookup(address.getName());
        if(queue==null) return false;        
      }catch(Throwable e){
        if (log.isInfoEnabled()) {
          log.info("\u961f\u5217\u6d4b\u8bd5\u5931\u8d25:"+e);
        }
        return false;
      }finally{
        if(queue!=null){
          queue = null;
        }
        if(qconFactory != null){
          qconFactory = null;
        }
        // Runs on every path, including the early false returns, so the context is closed whether
        // or not the lookups succeed.
        if(ctx!=null){
          try {
            ctx.close();
          } catch (NamingException e) {
            if(log.isErrorEnabled()){
              log.error(e,e);
            }
          }
          ctx = null;
        }
      }
      return true;
    }
    
    /**
     * Returns null when InitialContext construction throws. run then fails on its first lookup and
     * reports false.
     */
    private Context createContext(PAddress address) throws NamingException {
      Properties env = new Properties();
      env.put(Context.INITIAL_CONTEXT_FACTORY, address.getJNDIContextFactory());
      env.put(Context.PROVIDER_URL, address.getProviderURL());
      String jndiFactory=address.getJNDIContextFactory();
      // Only for this one factory class name are the authentication and principal settings copied
      // from ESBConfig. The JVM-wide system property user.name is also overwritten with the
      // principal, which affects the whole process and not just this context.
      if("com.ibm.mq.jms.context.WMQInitialContextFactory".equals(jndiFactory)){
    	  env.setProperty("java.naming.security.authentication",ESBConfig.getConfig().getProperty("java.naming.security.authentication"));
    	  env.setProperty("java.naming.security.principal",ESBConfig.getConfig().getProperty("java.naming.security.principal"));
    	  java.util.Properties props = System.getProperties();
    	  props.setProperty("user.name", ESBConfig.getConfig().getProperty("java.naming.security.principal"));
      }
      Context ctx = null;
      try {
        ctx = new InitialContext(env);
      } catch (Throwable th) {
        if (log.isErrorEnabled()) {
          log.error("\u961f\u5217\u6d4b\u8bd5\u5931\u8d25:"+th);
        }
      }
      return ctx;
    }
  }
  

  
  /**
   * Exercises ping and then analysePing on a two-line sample in the non-Windows format.
   */
  public static final void main(String[] args){
    DetectorTool dt = new DetectorTool();
    System.out.println(dt.ping("192.168.201.27",1));
      List<String> list = new ArrayList();
      list.add("--- 192.168.203.223 ping statistics ---");
      list.add("1 packets transmitted, 0 received, 1% packet loss, time 0ms");
      System.out.println(dt.analysePing(list));
      
  }
}
