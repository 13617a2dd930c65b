/*
 * Base class for admin commands that pull their data from the console. invoke builds an
 * ADMIN_MESSAGE request with the command as MXSD_ADMIN_SUB_TYPE and sends it to SystemAdminService
 * through ConsumerClient, retrying as needed. It then passes the first non-null reply to the
 * subclass's autoRun. The retry state lives in mutable fields shared across calls: maxRetryCount
 * is counted down during a call and restored from cacheCount afterwards, and origProp holds the
 * request headers that each attempt copies. setCommand must be called before invoke.
 */
package com.renribex.impls.esb.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Iterator;
import java.util.Properties;

public abstract class AbstractAutoRunInvoker implements ICompInvoker {

	protected static final MyLog log = MyLogHelper.getFactory().getLog(AbstractAutoRunInvoker.class);

	protected String command;
	
	protected boolean isRetry = true;
	
	public static final int DEFAULT_MAX_RETRY_COUNT = 10;
	
	/**
	 * Counted down by invoke and restored afterwards from cacheCount; cacheCount starts at this
	 * default of 10 and follows every setMaxRetryCount call.
	 */
	protected int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;
	//取maxRetryCount 默认值
	protected int cacheCount = maxRetryCount ;
	
	protected boolean isAlwaysWait = true;
	
	protected Properties origProp;
	
	protected long sleepTime = ESBConfig.getConfig().getSleepTime();

	public void setCommand(String cmd){
		this.command = cmd;
	}
	
	public String getCommand(){
		return command;
	}
	
	/**
	 * Zero turns retrying off and any other value, including a negative one, turns it on. Even so,
	 * unless isAlwaysWait is set, the loop only sends while the count is above zero.
	 */
	public void setMaxRetryCount(int maxRetryCount) {
		if (maxRetryCount == 0){
			setRetry(false);
		}else{
			setRetry(true);
		}
		this.maxRetryCount = maxRetryCount;
		//缓存 maxRetryCount，用于重试后恢复
		this.cacheCount  = maxRetryCount;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}
	public void setRetry(boolean isRetry){
		this.isRetry = isRetry;
	}
	
	public void setSleepTime(long sleepTime){
		this.sleepTime = sleepTime;
	}
	
	
	/**
	 * Asks the console as the subclass builds its request, with a null body (invoke(null, ...)): an
	 * admin message to adminSrv, answered by the console's invoker of this command, whose answer
	 * autoRun takes. A failure is logged here and not rethrown.
	 */
	public void autoInvoke(){
		try {
			invoke(null, getExtendsHeader());
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error(e, e);
			}
		}
	}

	public byte[] invoke(byte[] body, Properties headers) throws com.renribex.interfaces.esb.AdminServiceException {
		if(getCommand() == null){
			if(log.isErrorEnabled()){
				log.error("未为自运行命令处理器指定命令");
			}
			throw new IllegalArgumentException("未为自运行命令处理器指定命令");
		}
        ConsumerClient client = ConsumerClient.getInstance();
        try {
        	byte[] msg = null;
    		// With no body, the request carries this client's location string as UTF-8 bytes.
    		if(body == null){
    			msg = ClientConfig.getInstance().getLocation()
    			.getBytes("utf-8");
    		}else{
    			msg = body;
    		}
    		
    		Properties appHeaders = null;
    		// A caller's Properties is used as it is, so the four admin headers below are written
    		// into the caller's own object.
    		if(headers == null){
    			appHeaders = new Properties();
    		}else{
    			appHeaders = headers;
    		}
    		appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
    		appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
    		appHeaders.setProperty(
    				"MXSD_ADMIN_SUB_TYPE", command);
    		appHeaders.setProperty(
    				"MXSD_ADMIN_MESSAGE_REQUEST", "true");
    		//保存Headers
    		byte[] ret = null;
    		// Saved so that every attempt gets a fresh copy from getOrigProp; a change to one
    		// attempt's properties does not reach the next attempt.
    		setOrigProp(appHeaders);
    		String cluster = ESBConfig.getConfig().getProperty("cluster.identify");
    		int count = 0;
    		
    		// isAlwaysWait makes this retry forever while send keeps failing or returning null.
    		while((ret == null) && (isAlwaysWait() ||(isRetry()&& maxRetryCount > 0))){
	    		// Example with isAlwaysWait false and maxRetryCount 3: up to three sends are made
	    		// and the count drops to 0. A send that throws waits one second before the next
	    		// try, while a null reply is retried at once.
	    		Properties prop = getOrigProp();
	    		try {
	    			ret = client.send(cluster,
	    					"SystemAdminService", msg, sleepTime, prop);	
	    			if(ret == null && log.isWarnEnabled()){
	    				log.warn("[" + getCommand() + "]返回结果为空发起自动重试，重试次数  " + ++count);
	    			}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("应用自动加载 [" + getCommand() + "]配置失败  ！ 重试次数  "+ ++count);
					//等待1秒后重试
					Thread.sleep(1000L);
				}
				// Restored after the loop from cacheCount through setMaxRetryCount, which also
				// re-derives isRetry, so the next invoke starts with the full count.
				maxRetryCount--;
				// autoRun receives the properties of the last attempt, not the headers the caller
				// passed in.
				headers = prop;
				if(ret != null)
					break;
    		}
    		//重置拉取数据次数
    		setMaxRetryCount(cacheCount);
    		if(ret == null){
    			if(log.isWarnEnabled()){
    				log.warn("[" + getCommand() + "]返回结果为空");
    			}
    			return null;
    		}

			return autoRun(ret, headers);
		} catch (Exception e) {
			// Any failure here is logged and rethrown as AdminServiceException with only the
			// message text, including one thrown by autoRun.
			if(log.isErrorEnabled()){
				log.error("自运行命令处理器执行出错:["+getCommand() + "]" + e, e);
			}
			throw new AdminServiceException("自运行命令处理器执行出错:["+getCommand()+ "]" + e);
		}
	}
	
	public void setAlwaysWait(boolean isAlwaysWait){
		this.isAlwaysWait = isAlwaysWait;
	}
	
	protected boolean isAlwaysWait(){
		return isAlwaysWait;
	}
	
	public boolean isRetry(){
		return isRetry;
	}
	
	protected void setOrigProp(Properties headers){
		this.origProp = headers;
	}
	
	/**
	 * Returns a new Properties holding the saved keys, so callers can change it freely. Only when
	 * nothing was saved does it create, store and return an empty object.
	 */
	protected Properties getOrigProp(){
		if(origProp == null){
			origProp = new Properties();
		}else if(origProp.keySet() != null){
			Iterator it = origProp.keySet().iterator();
			Properties copyProp = new Properties();
			while(it.hasNext()){
				String key = (String)it.next();
				copyProp.setProperty(key, origProp.getProperty(key));
			}
			return copyProp;
		}
		return origProp;
	}
	
	public abstract byte[] autoRun(byte[] body, Properties headers);
	
	public Properties getExtendsHeader(){
		return new Properties();
	}
}
