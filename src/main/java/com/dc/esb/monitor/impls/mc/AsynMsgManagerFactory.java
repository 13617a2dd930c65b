/*
 * Keeps one AsynMessageManager per container location and relays their messages. The factory
 * observes each manager it creates and is itself observed, for example by MessageCollectorBean.
 * When a manager announces a MessageItem, update passes it on to the factory's observers. Creating
 * a new manager notifies those observers with a null argument.
 */
package com.dc.esb.monitor.impls.mc;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ClientConfig;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AsynMsgManagerFactory extends Observable implements Observer{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(AsynMsgManagerFactory.class);
	private Map<String,AsynMessageManager> managers;
	private static AsynMsgManagerFactory factory;
	
	private AsynMsgManagerFactory(){
		managers = new Hashtable<String,AsynMessageManager>();
	}
	
	/**
	 * Returns the stored manager for the location. Otherwise it creates one, stores it, subscribes
	 * to it, and notifies observers with no argument.
	 */
	public AsynMessageManager getMsgManager(String location) {
		AsynMessageManager mm = managers.get(location);
		if(mm != null)
			return mm;
		mm = new AsynMessageManager(location);
		managers.put(location,mm);
		mm.addObserver(this);
		setChanged();
		notifyObservers();
		return mm;
	}
	
	/**
	 * 取当前系统中包括的容器位置
	 * @return
	 */
	public String[] getLocations(){
		// Sizing the array to the map lets toArray fill it in place. The order follows the
		// Hashtable's keys, not creation order.
		String[] loc = new String[managers.size()];
		return managers.keySet().toArray(loc);
	}
	
	/**
	 * 当前容器位置,不宜全局使用
	 * @return
	 */
	public AsynMessageManager getMsgManager(){
		// Falls back to the UNKNWON_LOC location when the client configuration cannot be read, so
		// a manager is still returned.
		try {
			String loc = ClientConfig.getInstance().getLocation();
			return getMsgManager(loc);
		} catch (IOException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (SAXException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (ParserConfigurationException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return getMsgManager("UNKNWON_LOC");
	}
	
	/**
	 * Creates the shared factory on first use.
	 */
	public static AsynMsgManagerFactory getFactory(){
		if(factory == null){
			factory = new AsynMsgManagerFactory();
		}
		return factory;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only MessageItem arguments coming from managers are forwarded; anything else is dropped.
		if(o instanceof AsynMessageManager){
			if(arg instanceof MessageItem){
				setChanged();
				notifyObservers(arg);
				
			}
		}
		
	}
}
