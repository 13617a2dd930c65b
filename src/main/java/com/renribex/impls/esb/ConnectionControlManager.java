/*
 * Lazily creates one shared manager, which instantiates the IConnectionControl class named by the
 * connection_control_impl property and hands out that instance.
 */
package com.renribex.impls.esb;

import com.renribex.interfaces.esb.communication.IConnectionControl;

public class ConnectionControlManager
{
	private static ConnectionControlManager connectionControl = null;
	private IConnectionControl control = null;
	
	 private ConnectionControlManager() throws InstantiationException, IllegalAccessException, ClassNotFoundException
	 {
		 String control_impl = ESBConfig.getConfig().getProperty("connection_control_impl");
		 if (control_impl == null)
		 {
			 // A missing property throws a RuntimeException, and a bad class name surfaces as one
			 // of the checked exceptions getInstance declares; either way the singleton stays
			 // null, so a later call tries again.
			 throw new RuntimeException("You have not config connection_control_impl in mxsd_process.properties");
		 }
		 control = (IConnectionControl) Class.forName(control_impl).newInstance();
	 }

	 /**
	  * 获得实例
	  * @return ConnectionControlManager
	  */
	 public static ConnectionControlManager getInstance() throws InstantiationException,
		 IllegalAccessException, ClassNotFoundException
	 {
		 // The outer test skips locking once the manager exists; the inner test, under the lock,
		 // stops two threads from both constructing one.
		 if (connectionControl == null)
		 {
			 synchronized (ConnectionControlManager.class)
			 {
				 if (connectionControl == null)
				 {
					 connectionControl = new ConnectionControlManager();
				 }
			 }
		 }

		 return connectionControl;
	 }
	 
	 public IConnectionControl getConnectionControl() throws InstantiationException,
		 IllegalAccessException, ClassNotFoundException{
		 return control;
	 }
}
