/*
 * Publishes one configured function as a JCo server that SAP can call, and hands each incoming
 * call to the adaptor frame. start writes a destination properties file and a server properties
 * file, obtains the server under that file's path and name, registers a handler for the configured
 * function name, adds this object as error and exception listener, and starts the server. The
 * handler puts the connector, the JCoFunction and the server context into a new context and calls
 * frame.incomming. receive reads the function's import, changing and table parameters into a map,
 * and send writes a reply map into its export, changing and table parameters.
 */
package com.dc.esb.container.protocol.sap.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.sap.SAPBaseConfig;
import com.dc.esb.container.protocol.sap.SAPDataHandler;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.container.protocol.sap.server.function.FunctionDefinition;
import com.dc.esb.container.protocol.sap.server.function.ParameterDefinition;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SynSAPProvideProxy implements ConnectorProxy,
		JCoServerErrorListener, JCoServerExceptionListener
{
	private MyLog log = MyLogHelper.getFactory().getLog(
			SynSAPProvideProxy.class);
	
	/**
	 * The key under which the handler stores the JCoFunction; receive and send read the function
	 * back by this same key.
	 */
	private static String JCO_Function="Function";
	private static String JCO_Server_Context="JCoServerContext";
	
	/**
	 * Set only after server.start returns, so a failed start leaves it false; start and stop both
	 * test it.
	 */
	private boolean isStarted=false;
	public boolean isStarted()
	{
		return isStarted;
	}
	
	/**
	 * Replaced by the config ID in the constructor; it names the server file and prefixes the
	 * destination name.
	 */
	private String serverName="SERVER";
	
	private SAPProtocolConfig config;
	
	/**
	 * Passed unchanged to frame.incomming for every call.
	 */
	private int mode=1;
	
	private IServerConnector connector;

	/**
	 * The cast throws ClassCastException if the connector's config is not a SAPProtocolConfig.
	 */
	public SynSAPProvideProxy(IServerConnector connector)
	{
		config=(SAPProtocolConfig)connector.getConfig();
		this.connector=connector;
		mode=config.getMode();
		serverName=config.getID();
	}
	
	
	
	/**
	 * Returns null when the context holds no function, otherwise the map SAPDataHandler builds
	 * from the three parameter lists.
	 */
	public Object receive(IBaseContext context) throws IOException
	{
		Object jcoFunction=context.getLocalizedValue(JCO_Function);
		Map<String,Object> data=null;
		if(jcoFunction!=null)
		{
		
			JCoFunction function=(JCoFunction)jcoFunction;
			JCoParameterList importPara = function.getImportParameterList();
			JCoParameterList changeDara = function.getChangingParameterList();
			JCoParameterList tableData  = function.getTableParameterList();
			data=SAPDataHandler.readParameListData(
					importPara,changeDara,tableData);
		}
		return data;
	}

	
	/**
	 * Returns null in every case; when the context holds no function, nothing is written.
	 */
	public Object send(IBaseContext context) throws IOException
	{
		Object obj=context.getLocalizedValue(JCO_Function);
		Object data=ContextDataHelper.drawOriginalObject(context);
		if(obj!=null)
		{
		
			JCoFunction function=(JCoFunction)obj;
			try
			{
			
			
				if(!(data instanceof Map))
				{
					// This IOException is caught just below, so the caller gets it wrapped inside
					// a second IOException carrying the send-failure message.
					throw new IOException("不支持的数据格式！");
				}
				
				Map<String, Object> jcoData = (Map<String, Object>) data;
				JCoParameterList exportPara = function.getExportParameterList();
				JCoParameterList changeDara = function.getChangingParameterList();
				JCoParameterList tablePara = function.getTableParameterList();
				SAPDataHandler.writeData(exportPara, changeDara, tablePara, jcoData);
			}
			catch(Exception e)
			{
				log.error("发送数据发生异常",e);
				throw new IOException("发送数据发生异常",e);
			}
		}
		return null;
	}
	

	/**
	 * Order matters: the property files must be written before getServer is given their path, and
	 * the handler and listeners are set before start so the first call is dispatched.
	 */
	public void start() throws ConnectException 
	{
		if(!isStarted)
		{
			initConfigFile();
			 String funtionName=config.getFunctionName();
			
			try 
			{
				// The argument matches the path and name initConfigFile wrote the server file
				// under, e.g. ID "ERP" gives serverFilePath + "ERP".
				server = JCoServerFactory.getServer(
				serverFilePath+serverName);
			} 
			catch (JCoException e) 
			{
				log.error("start the server "+ serverName + " failed",e);
				throw new ConnectException("start the server "+ serverName + " failed",e);
			}
			   // A single handler serves only the configured function name; no handler is
			   // registered for any other name.
			   JCoServerFunctionHandler stfcConnectionHandler=new StfcConnectionHandler();
			   DefaultServerHandlerFactory.FunctionHandlerFactory factory = 
				   new DefaultServerHandlerFactory.FunctionHandlerFactory();
			    factory.registerHandler(funtionName, stfcConnectionHandler);
			    server.setCallHandlerFactory(factory);

			   // Registering the error listeners
			    server.addServerErrorListener(this);
			    server.addServerExceptionListener(this);
			    server.start();
			    isStarted=true;
		}
		
	}
	/**
	 * Builds one template from the parameters of the first FunctionDefinition only, so an empty
	 * function list throws IndexOutOfBoundsException. Each list is created on first use, so a kind
	 * with no parameters stays null. Example: flags 2, 2, 4, 1 give IMPORT with two fields, EXPORT
	 * with one, TABLE with one, and a null CHANGING list. Any other flag is logged and skipped.
	 */
	private List<JCoFunctionTemplate> createFunctionTemplate()
	{
		List<JCoFunctionTemplate> ftList = new LinkedList<JCoFunctionTemplate>();
		 String funtionName=config.getFunctionName();
		 SAPServerConfig serverConfig=config.getServerConfig();
		 List<FunctionDefinition> functionList=serverConfig.getFunctionList();
		 List<ParameterDefinition> paraList=(functionList.get(0)).
		 getParaList();
		 JCoListMetaData impList=null;  
		 JCoListMetaData expList=null;  
		 JCoListMetaData changingList=null;  
		 JCoListMetaData tableList=null;
		 Iterator<ParameterDefinition> it=paraList.iterator();
		 while(it.hasNext())
		 {
			 ParameterDefinition para=it.next();
			
			 // flags: 2 import, 4 export, 8 changing, 1 table
			 if(para.getFlags()==2)
			 {
				
				if(impList==null)
				{
					 impList = JCo.createListMetaData("IMPORT");
				}
				impList.add(para.getParamName(), para.getType(), para.getLength(), 
						para.getOffset(), para.getDecimals(), 
						null, null, para.getFlags(),null,null);
			 }
			 else if(para.getFlags()==4)
			 {
				 if(expList==null)
				 {
					 expList = JCo.createListMetaData("EXPORT");
				 }
				expList.add(para.getParamName(), para.getType(), para.getLength(), 
							para.getOffset(), para.getDecimals(), 
							null, null, para.getFlags(),null,null);
			 }
			 else if(para.getFlags()==8)
			 {
				 if (changingList==null)
				 {
					 changingList=JCo.createListMetaData("CHANGING");
				 }
				 changingList.add(para.getParamName(), para.getType(), para.getLength(), 
							 para.getOffset(), para.getDecimals(), 
							 null, null, para.getFlags(),null,null);
			 }
			 else if(para.getFlags()==1)
			 {
				 if (tableList==null)
				 {
					 tableList=JCo.createListMetaData("TABLE");
				 }
				 tableList.add(para.getParamName(), para.getType(), para.getLength(), 
							 para.getOffset(), para.getDecimals(), 
							 null, null,para.getFlags(),null,null);			
			 }
			 else
			 {
				 if(log.isWarnEnabled())
				 {
					 log.warn("不支持的flags："+para.getFlags()+"跳过");
				 }
			 }
		 }
		 // The template takes its name from config.getFunctionName, not from the
		 // FunctionDefinition.
		 JCoFunctionTemplate fT=JCo.createFunctionTemplate(funtionName,impList, 
				 expList,changingList,tableList,null);
		 
		 ftList.add(fT);
		return ftList;		
	}
	
	/**
	 * Relative to the working directory; the trailing slash is needed because names are appended
	 * directly.
	 */
	private String serverFilePath="../configs/in_conf/protocol/sapServer/";
	 /**
	  * Writes two files into serverFilePath: the destination file serverName_POOL.jcoDestination,
	  * made from the logon properties plus language, pool capacity and a peak limit of 10, and the
	  * server file serverName.jcoServer. The server file points at the destination, so with ID
	  * "ERP" the files are ERP_POOL.jcoDestination and ERP.jcoServer.
	  */
	 private void  initConfigFile() throws ConnectException 
	 {
		 
		 SAPServerConfig serverConfig=config.getServerConfig();
		 SAPBaseConfig baseConfig=config.getBaseConfig();
		 String destName=serverName+"_POOL";
		 Properties  connectProperties= baseConfig.getLogonPro();		 
		 connectProperties.setProperty(DestinationDataProvider.JCO_LANG, "ZH");		 
		 connectProperties.setProperty(DestinationDataProvider.JCO_POOL_CAPACITY, 
				 String.valueOf(config.getConnectionPoolsize()));
		 connectProperties.setProperty(DestinationDataProvider.JCO_PEAK_LIMIT, 
				 "10");
		 createDataFile(serverFilePath,destName,
				 "jcoDestination", connectProperties);		  
				
		 Properties servertProperties=serverConfig.getPropreties();
		
		 // Given in the same path-plus-name form used for getServer, so the server and its
		 // repository destination both resolve to files in this directory.
		 servertProperties.setProperty("jco.server.repository_destination", serverFilePath+destName);
		 // Equal to the pool capacity set on the destination above.
		 servertProperties.setProperty("jco.server.connection_count", 
				 String.valueOf(config.getConnectionPoolsize()));		
		 createDataFile(serverFilePath, serverName, 
				 "jcoServer",servertProperties);
		
	 }
	 
	 /**
	  * Runs once per incoming call and creates a fresh context each time, so calls share no
	  * context state; the keys it sets are the ones receive and send read.
	  */
	 class StfcConnectionHandler implements JCoServerFunctionHandler {
	      public void handleRequest(JCoServerContext serverCtx, 
	         JCoFunction function) throws AbapException { 
	         IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
	         IBaseContext context = frame.createContext(); 
	         context.setLocalizedValue("connector",
	        		 SynSAPProvideProxy.this.connector);
	         context.setLocalizedValue(JCO_Function, function); 
	         context.setLocalizedValue(JCO_Server_Context, serverCtx);
	         frame.incomming(context, null, SynSAPProvideProxy.this.mode); 
	      } 
	   }

	 /**
	  * Assigned in start; stop uses it only when isStarted is true, which guarantees it was set.
	  */
	 private JCoServer server = null;
	 
	 // Implementation of the error listener which prints out the error text. 
	    public void serverErrorOccurred(JCoServer server, String 
	      connectionID, JCoServerContextInfo serverCtx, 
	         Error error) {
	         // Both listeners print to standard output and the stack trace to standard error, and
	         // rethrow nothing.
	         System.out.println("Error in Server " 
	                  + server.getProgramID() + ":\n" + error); 
	         error.printStackTrace(); 
	      }

	    public void serverExceptionOccurred(JCoServer server, String 
	      connectionID, JCoServerContextInfo serverCtx, 
	         Exception exception) {
	         System.out.println("Exception in Server " 

	                  + server.getProgramID() + ":\n" + exception); 
	         exception.printStackTrace(); 
	      }
	/**
	 * Does nothing when not started; resetting the flag lets a later start rewrite the files and
	 * obtain the server again.
	 */
	@Override
	public void stop() throws ConnectException {
		 if(isStarted)
		 {
			 server.stop();
			 isStarted=false;
		 }
		 
	}
	/**
	 * Keeps destination properties in memory by name. A null name throws NullPointerException, an
	 * empty map throws IllegalStateException, and an unknown name returns null. It reports no
	 * event support, and setting a listener throws.
	 */
	class CustomDestinationDataProvider implements DestinationDataProvider {
	   private Map providers = new HashMap();
	   public Properties getDestinationProperties(String destName) {

	      if(destName == null)
	         throw new NullPointerException("请指定目的名称");
	      if(providers.size() == 0)
	         throw new IllegalStateException("请加入一个目的连接参数属性给提供者");
	      return (Properties)providers.get(destName);
	   }
	   public boolean supportsEvents() {
	      return false;
	   }
	   public void addDestinationProperties(String in, Properties 
	      properties) {
	      providers.put(in, properties);
	   }

	   public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
	      throw new UnsupportedOperationException();
	   }
	}
	/**
	 * Creates the directory if needed, then writes path + name + "." + suffix. Any IOException
	 * becomes a ConnectException naming the file.
	 */
	private void createDataFile(String path,String name, String suffix, Properties properties) throws ConnectException 
	{ 		
		File dir = new File(path);
		if(!dir.exists())
			dir.mkdirs();
		File cfg = new File(path+name+"." + suffix);
		try 
		{
			if (!cfg.exists())
				cfg.createNewFile();
			// false truncates the file, so entries from an earlier run do not remain.
			FileOutputStream fos = new FileOutputStream(cfg, false);
			properties.store(fos, "only read!");
			fos.close();	
		}
		catch (IOException e) 
		{
			throw new ConnectException("Unable to create the destination file "	
					+ cfg.getName(), e);			
			
		}
	}

}
