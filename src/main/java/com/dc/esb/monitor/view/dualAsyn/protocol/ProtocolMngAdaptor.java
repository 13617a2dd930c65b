/*
 * Bridges the monitor's Protocol view objects and ProtocolBindSvc storage, and returns null on
 * success or a message string otherwise. add and update turn a Protocol into a ProtocolBind with
 * the parser that PackHelper returns for the protocol's type, and retreive runs the reverse
 * conversion on every stored bind. Each public method first replaces the svc field with a new
 * ProtocolBindSvc, so the field only holds the service used by the latest call, and messages are
 * read from that same instance.
 */
package com.dc.esb.monitor.view.dualAsyn.protocol;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMngAdaptor {
    
    /**
     * Reassigned at the start of every operation, so getMessage is only meaningful on the instance
     * that just ran the call.
     */
    private ProtocolBindSvc svc;
    
    private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolMngAdaptor.class); 

    /**
     * 作用：添加协议，使用协议解析器转换后交给svc保存。
     * 
     * @param p
     * @return 成功时为null，否则为失败信息
     */
    public String add(Protocol p) {
        svc = new ProtocolBindSvc();
        ProtocolBind pb = null;
        try {
            // The parser is chosen by p.getType(); any exception from the lookup, the transform or
            // the cast lands in the catch and is returned as text instead of being thrown.
            pb = (ProtocolBind) PackHelper.getInstance().getParser(p.getType()).transform(p);
            if (svc.addProtocol(pb)) {
                return null;
            } else {
                return "添加协议失败:" + svc.getMessage();
            }
        } catch (Exception e) {
        	if(log.isErrorEnabled())
        		log.error(e,e);
            return "添加协议失败:" + e.getMessage();
        }
    }
    
    public String update(Protocol p) {
        svc = new ProtocolBindSvc();
        ProtocolBind pb = null;
        try {
            pb = (ProtocolBind) PackHelper.getInstance().getParser(p.getType()).transform(p);
            if (svc.updateProtocol(pb)) {
                return null;
            } else {
                // When updateProtocol returns false, the text is built from the transformed bind
                // itself, not from svc.getMessage().
                return "更新协议完成:" + pb;
            }
        } catch (Exception e) {
        	if(log.isErrorEnabled())
        		log.error(e,e);
            return "添加协议失败:" + e.getMessage();
        }
    }
    
    /**
     * 作用：删除参数协议，将协议id交给svc执行删除操作。
     * 
     * @param p 要删除的协议
     * @return 成功时为null，否则为svc的信息
     */
    
    public String delete(Protocol p) {
    	
        svc = new ProtocolBindSvc();
    	List<String> list = new ArrayList<String>();
    	list.add(p.getId());
        if (svc.delete(list)) {
            // Success also shows an info message to the user before null is returned.
            Util.showInfoMsg("删除协议完成" + p);
            return null;
        }
        else
            return svc.getMessage();
    }
    
    
    /**
     * 作用：启动由channelList携带的通道，将各通道的location列表交给svc执行操作。
     * 
     * @param channelList 通道列表
     * @return 操作结果
     */
    public String start(List<Channel> channelList) {
    	svc = new ProtocolBindSvc();
    	List<String> locations = new ArrayList<String>();
    	for(Channel channel:channelList)
    		locations.add(channel.getLocation());
    	// channelList must be non-empty, because the ID of its first channel is passed along with
    	// all the locations. The return value is svc's message whatever the outcome.
    	svc.startProtocol(locations,channelList.get(0).getID());
    	return svc.getMessage();
    }
    
    public String stop(List<Channel> channelList) {
    	svc = new ProtocolBindSvc();
    	List<String> locations = new ArrayList<String>();
    	for(Channel channel:channelList)
    		locations.add(channel.getLocation());
    	svc.stopProtocol(locations,channelList.get(0).getID());
    	return svc.getMessage();
    }
    /**
     * 
     * 作用：从svc获取全部协议配置，由对应的解析器转换为Protocol对象，隐藏类型跳过。
     * 
     * @return 协议列表
     */
    
    public List<Protocol> retreive() {
    	List<Protocol> p = new ArrayList<Protocol>();
        svc = new ProtocolBindSvc();
        List<ProtocolBind> list = svc.getAllProtolcols();
        for(ProtocolBind bind:list) {
            try {
            	// Hidden types are skipped, and a failure on one bind is logged and skipped, so
            	// the rest of the list is still returned.
            	if(PackHelper.getInstance().isHiddenType(bind.getType())) continue;
                Protocol pro = PackHelper.getInstance().getParser(bind.getType()).reverse(bind);
                // The service ID is copied from the stored bind onto the converted Protocol.
                pro.setServiceid(bind.getServiceid());
                p.add(pro);
            } catch (Exception ex) {
            	if(log.isErrorEnabled())
            		log.error("解析协议配置异常:" + bind,ex);
            }
        }
        return p;
        
    }
}
