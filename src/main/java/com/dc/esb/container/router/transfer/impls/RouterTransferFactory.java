/*
 * Chooses how a message leaves this node: MemoryTransfer into local shared queues or MOMTransfer
 * to listeners. For requests the choice rests on the URL scheme of the service's first configured
 * address. For replies, a location equal to this cluster's identifier selects memory; otherwise
 * the address found for the location must have a tcp URL. When no rule matches, the result is
 * null.
 */
package com.dc.esb.container.router.transfer.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.transfer.interfaces.RouterTransfer;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.router.LoopChannelTable;
import com.renribex.impls.esb.router.RouterManager;
import com.renribex.impls.esb.router.ServiceConfig;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RouterTransferFactory {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			RouterTransferFactory.class); 
					
	public static RouterTransfer getRouterTransfer(String serviceName,String location,boolean isReply) throws UnknowServiceException, IOException, SAXException, ParserConfigurationException{
		RouterTransfer transfer=null;
		// Identifier of this node, read from the cluster.identify setting and compared
		// case-insensitively with the reply location.
		String loopid=ESBConfig.getConfig().getProperty("cluster.identify");
		if(isReply){ 
			if (loopid.equalsIgnoreCase(location)) {
				if(log.isDebugEnabled())
					log.debug("Transfer to "+serviceName+" using MemoryTransfer!");
				transfer=new MemoryTransfer();
			} else {
				IAddress address = findAddress(serviceName, location, true);
				if(address != null){
					String url = address.getProviderURL();
					if(url.toLowerCase().startsWith("tcp")){
						if(log.isDebugEnabled())
							log.debug("Transfer to "+serviceName+" using MOMTransfer,location = "+location+",url  = "+url);
						transfer=new MOMTransfer();
					}
				}else{
					log.error("没有找到渠道"+serviceName+"对应路由信息");
				}
			}
		}else{
			IAddress address = findAddress(serviceName, location, false);
			String url = address.getProviderURL();
			// The scheme test lowercases the URL first, so a URL beginning MEMORY or memory
			// selects MemoryTransfer and one beginning TCP or tcp selects MOMTransfer.
			if(url.toLowerCase().startsWith("memory")){
				if(log.isDebugEnabled())
					log.debug("Transfer to "+serviceName+" using MemoryTransfer,location = "+location+",url = "+url);
				transfer=new MemoryTransfer();
			}else if(url.toLowerCase().startsWith("tcp")){
				if(log.isDebugEnabled())
					log.debug("Transfer to "+serviceName+" using MOMTransfer,location = "+location+",url = "+url);
				transfer=new MOMTransfer();
			}
		}
		
		return transfer;
	}
	private static IAddress findAddress(String serviceName,String location,boolean isReply) throws UnknowServiceException, IOException, SAXException, ParserConfigurationException{
		Vector configSet = RouterManager.getInstance().nameToService(serviceName);
		if(isReply){
			// A location without '#' is a node ID, matched case-insensitively against each
			// config's node ID; a location with '#' carries a loop IP in the form LoopSuffixUtils
			// builds.
			if(location.indexOf(LoopSuffixUtils.SUFFIX_CHAR)==-1){
				Iterator it = configSet.iterator();
				while (it.hasNext()) {
					ServiceConfig sc = (ServiceConfig) it.next();
					String nodeID = sc.getNodeID();
					if (location.equalsIgnoreCase(nodeID)) {
						return sc.getAddress();
					}
				}
			}else{
				Iterator it = configSet.iterator();
				while(it.hasNext()){
					ServiceConfig sc=(ServiceConfig)it.next();
					String loopip=sc.getLoopip();
					String ip=location.split(LoopSuffixUtils.SUFFIX_CHAR)[1];
					if(loopip!=null&&loopip.indexOf(ip)!=-1){
						return sc.getAddress();
					}
				}
			}
		}else{
			// Requests always use the first config of the service; a service with no config raises
			// UnknowServiceException.
			if (configSet != null && configSet.size() > 0) {
				IServiceConfig iServiceConfig = (IServiceConfig) configSet.get(0);
				return getAddress(location, iServiceConfig, false);
			} else {
				throw new UnknowServiceException(serviceName);
			}
		}
		return null;
	}
	/**
	 * With isReply false the config's own address is returned. With true, it is replaced by the
	 * physical address LoopChannelTable holds for the channel name and loop, and a missing entry
	 * raises ParserConfigurationException.
	 */
	private static IAddress getAddress(String location,IServiceConfig sc,boolean isReply) throws IOException, SAXException, ParserConfigurationException, UnknowServiceException{
		IAddress address = sc.getAddress();
		if(isReply){
			IAddress physicalAddress = LoopChannelTable.getAddress(sc.getName(), location);
			if(physicalAddress==null){
				throw new ParserConfigurationException("Can not found physical address of [channel:"+sc.getName()+",loop : "+location+"].");
			}
			address =physicalAddress;
		}
		return address;
	}
}
