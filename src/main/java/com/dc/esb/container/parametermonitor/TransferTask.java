/*
 * A timer task that on each run gathers runtime monitoring values for this node and sends them as
 * an admin message. execute puts identity fields from ESBConfig into a CompositeData and then
 * walks the configured parameter names. For each name it calls, through reflection, a matching
 * static getter on this class, which returns a value and description pair. The result is packed
 * into bytes and handed to the management component with routing headers.
 */
package com.dc.esb.container.parametermonitor;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.ConnectorManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class TransferTask extends TimerTask{

	/**
	 * Static, so it is shared by every TransferTask in the JVM: only the first run, across all
	 * instances, reports "true".
	 */
	private static boolean isFirst = true;
	
	@Override
	public void run() {
		this.execute();
	}
	
	private void execute(){ 
		CompositeData cd = new CompositeData();
	
		{
			Field content0 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			content0.setValue(String.valueOf(isFirst));
			cd.addField("isFirst", content0);
			// Cleared right after it is read, so later runs report "false".
			isFirst = false;
			
			Field content1 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			content1.setValue( ESBConfig.getConfig().getProperty("cluster.identify") );
			cd.addField("clustertype", content1);
		
			
			Field content2 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			content2.setValue( ESBConfig.getConfig().getProperty("com.renribex.esb.client.location" ));
			cd.addField("location", content2);
		
			
			// The cast requires getParameterList to return an ArrayList; another List type would
			// fail here with a ClassCastException.
			ArrayList<String> parameterList = (ArrayList<String>) CollectMonitorParameter.getInstance("default").getParameterList();
			for( int i = 0; i < parameterList.size(); i++ ){
			
				String name = parameterList.get(i);
				// For example "esb.container.context.poolsize" becomes
				// "esb_container_context_poolsize", which getRuntimeValue turns into a call to
				// getesb_container_context_poolsize. That converted name is also the field key.
				String _name = name.replace(".", "_");
				// Returns null when no matching getter exists or reflection fails; that parameter
				// is then skipped and the rest of the message is still sent.
				String[] value = getRuntimeValue(_name);
				if (value == null) {
					continue;
				}
								
				Field content3 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				content3.setValue( value[0] );
				cd.addField(_name, content3);
				
				Field content4 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				content4.setValue( value[1] );
				cd.addField(_name + "_description", content4);
				
				// This check uses the name as configured, before dots are replaced, and it reads
				// the extra value[2] and value[3] slots that only gettcp_long_connect_pool_size
				// fills.
				if ("tcp_long_connect_pool_size".equals(name)) {
					Field content5 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					content5.setValue( value[2] );
					cd.addField(_name + "_sub", content5);
					
					Field content6 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
					content6.setValue( value[3] );
					cd.addField(_name + "_sub" + "_description", content6);
				}

			}
			
			
			// Only in and out nodes get a "type" field. Any other node type sends the message
			// without one.
			switch (ESBConfig.getConfig().getNodeType()) {
			case ContainerConstants.ESB_IN_NODE:
				Field content5 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				content5.setValue( "in" );
				cd.addField("type", content5);
				break;
			case ContainerConstants.ESB_OUT_NODE:
				Field content6 = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
				content6.setValue( "out" );
				cd.addField("type", content6);
				break;
			}
		}
		
		NewConvertUtil util=new NewConvertUtil();
		byte[] body = util.pack(cd);
		Properties header = new Properties();
		// These headers mark the body as an admin message of the UPDATE_MONITOR_PARAMETER kind,
		// addressed to adminSrv.
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        header.setProperty("MXSD_DISTINCT_TO", "adminSrv");
        header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_MONITOR_PARAMETER");
        IManageComponent manager = ManagerFactory.getManager();
        manager.process(body, header);
	}
	
	// Calls the static getter named "get" + parameter name on this class via reflection
	private  String[] getRuntimeValue( String name ){
		
		String[] result = null;
		
		try {
			Class clz = Class.forName("com.dc.esb.container.parametermonitor.TransferTask");
			// A null parameter-type array means the getter must take no arguments. The lookup
			// finds private methods because getDeclaredMethod is used.
			Method method = clz.getDeclaredMethod("get" + name, null);
			method.setAccessible( true );
			// Every getter is static, so the target argument is ignored. An exception thrown
			// inside a getter arrives as InvocationTargetException and leaves result null.
			result = (String[]) method.invoke(clz, null);
		} catch (ClassNotFoundException e) {e.printStackTrace();
		} catch (SecurityException e) {e.printStackTrace();
		} catch (NoSuchMethodException e) {e.printStackTrace();
		} catch (IllegalArgumentException e) {e.printStackTrace();
		} catch (IllegalAccessException e) {e.printStackTrace();
		} catch (InvocationTargetException e) {e.printStackTrace();
		}
		
		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] getesb_container_context_poolsize(  ){
		// Stays null if any reflective step below fails.
		ConcurrentLinkedQueue<IBaseContext> contexts = null;
		try {
			Class clz = Class.forName("com.dc.esb.container.sclite.ContextPool");
			java.lang.reflect.Field field = clz.getDeclaredField("contexts");
			field.setAccessible(true);
			Method method = clz.getDeclaredMethod("getInstance", null);
			method.setAccessible(true);
			// Reads the private contexts queue from the singleton that ContextPool.getInstance
			// returns.
			Object instance = method.invoke(clz, null);
			contexts = (ConcurrentLinkedQueue<IBaseContext>) field.get(instance);
		} catch (ClassNotFoundException e) {e.printStackTrace();
		} catch (SecurityException e) {e.printStackTrace();
		} catch (NoSuchFieldException e) {e.printStackTrace();
		} catch (IllegalArgumentException e) {e.printStackTrace();
		} catch (IllegalAccessException e) {e.printStackTrace();
		} catch (NoSuchMethodException e) {e.printStackTrace();
		} catch (InvocationTargetException e) {e.printStackTrace();
		}
		
		String[] result = new String[2];
		// ConcurrentLinkedQueue.size walks the whole queue, so the count is not constant-time and
		// can change while it is taken.
		result[0] = String.valueOf( contexts.size() );
		result[1] = "容器上下文空闲线程数";
		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] getesb_container_frame_poolsize(  ){		
		// If reflection fails, both slots stay null but the array is still returned, so execute
		// adds the two fields with null values instead of skipping them.
		String[] result = new String[2];
		try {
			Class clz = Class.forName("com.dc.esb.container.adaptor.frame.AdaptorFrame");
			java.lang.reflect.Field field = clz.getDeclaredField("executor");
			field.setAccessible(true);
			// Reads the private executor field of the frame that AdaptorFactory hands out.
			// getActiveCount is an approximate count of threads running tasks.
			ThreadPoolExecutor es = (ThreadPoolExecutor) field.get( AdaptorFactory.getAdaptorFrame() );
			int number = es.getActiveCount();
			result[0] = String.valueOf( number );
			result[1] = "容器框架的正在运行线程数";
		} catch (ClassNotFoundException e) {e.printStackTrace();
		} catch (SecurityException e) {e.printStackTrace();
		} catch (NoSuchFieldException e) {e.printStackTrace();
		} catch (IllegalArgumentException e) {e.printStackTrace();
		} catch (IllegalAccessException e) {e.printStackTrace();
		}

		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] getesb_container_journal_poolsize(  ){		
		String[] result = new String[2];
		try {
			Class clz = Class.forName("com.dc.esb.container.service.FlowLogService");
			java.lang.reflect.Field field = clz.getDeclaredField("es");
			field.setAccessible(true);
			// The field is declared on FlowLogService but read from the service registered as
			// "JournalLogService".
			ThreadPoolExecutor es = (ThreadPoolExecutor) field.get( ServiceContainer.getInstance().getService( "JournalLogService" ) );
			int number = es.getActiveCount();
			result[0] = String.valueOf( number );
			result[1] = "发送流水正在运行线程数";
		} catch (ClassNotFoundException e) {e.printStackTrace();
		} catch (SecurityException e) {e.printStackTrace();
		} catch (NoSuchFieldException e) {e.printStackTrace();
		} catch (IllegalArgumentException e) {e.printStackTrace();
		} catch (IllegalAccessException e) {e.printStackTrace();
		} catch (ServiceMaintainException e) {e.printStackTrace();
		}

		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] getlongConnectionPoolSize(  ){		
		String[] result = new String[2];
			// Nothing is caught here. A failure surfaces in getRuntimeValue as
			// InvocationTargetException, and this parameter is then left out of the message.
			ThreadPoolExecutor es = (ThreadPoolExecutor) ConnectorManager.getEs();
			int number = es.getActiveCount();
			result[0] = String.valueOf( number );
			result[1] = "流控处理长连接重连的正在运行线程数";

		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] gettcp_long_connect_pool_size(  ){		
		// Four slots: the main-side value and description, then the sub-side pair that execute
		// sends under the "_sub" keys.
		String[] result = new String[4];
			String main = String.valueOf( ConnectorManager.getPoolSize( ConnectorManager.getMAIN() ) );
			String sub = String.valueOf( ConnectorManager.getPoolSize( ConnectorManager.getSUB() ) );

			result[0] = main;
			result[1] = "与主流控长连接空闲数目";
			result[2] = sub;
			result[3] = "与备流控长连接空闲数目";

		return result;
	}
	
	@SuppressWarnings("unused")
	private static String[] getthread_pool_size(  ){		
		String[] result = new String[2];
			// Reports how many threads of the consumer client's executor are running tasks.
			ThreadPoolExecutor es = (ThreadPoolExecutor) ConsumerClient.getInstance().getExecutor();
			int number = es.getActiveCount();
			result[0] = String.valueOf( number );
			result[1] = "消息监听器正在运行的线程数";
		return result;
	}
}
