/*
 * Moves protocol DataObjects between srcList, the available protocols, and destList, the ones
 * configured for a channel, as the user clicks add and remove. addAdaptor lets through either one
 * synchronous protocol (mode 0) alone or two asynchronous ones with different IO directions, then
 * orderList puts the pair in order. removeAdaptor moves checked entries back. Each move puts a
 * clone in the target list and removes the original. Protocol details come from the shared
 * ProtocolManager singleton, looked up by each object's id. The requiredAdaptor argument is not
 * passed on: the superclass gets an empty list.
 */
package com.dc.esb.monitor.view.channelMng;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class DataObjectAdaptorConfig extends AdaptorConfig {
	ProtocolManager mng = ProtocolManager.getInstance();
	public DataObjectAdaptorConfig(List destList, List srcList,
			List<Service> requiredAdaptor) {
		super(destList, srcList,new ArrayList(0));
		orderList(destList) ;
	}
	
	/**
	 * Acts only when destList holds exactly two entries. The pair is swapped when the first
	 * entry's bind has getServerSide true and IO direction 2, or false and direction 1. For
	 * example, [A,B] with A being server side and direction 2 becomes [B,A].
	 */
	private void orderList(List destList){
		if(destList.size()==2){
			DataObject to = (DataObject)destList.get(0);
			ProtocolConfig bind = mng.getProtocol(to.getId()).getInnerBind();
			boolean isClient = bind.getServerSide();
			int iod  = bind.getIODirection() ;
			if(isClient&&iod==2){
				//倒换一下顺序
				
				DataObject temp = (DataObject)destList.get(1);
				destList.clear() ;
				destList.add(temp) ;
				destList.add(to) ;
				
			}else if(!isClient&&iod==1){
				//倒换一下顺序
				DataObject temp =(DataObject)destList.get(1);
				destList.clear() ;
				destList.add(temp) ;
				destList.add(to) ;
			}
		}
	}


	@Override
	public void addAdaptor(ActionEvent e) {
		
		// Counts the checked source rows; more than one means several are being added at once.
		int index = isMultCkeck(srcList) ;
		boolean multcheck = index>1;
		// Rejects more than two checked rows, a full destList, or one existing entry plus several
		// checked rows. For example, destList size 1 with 2 checked gives multcheck true, so the
		// add is refused.
		if(index>2||(destList.size()>=2)||destList.size()==1&&multcheck){
			Util.showMsg("最多只能配置两条异步协议或者一条同步协议！") ;
			return ;
		}
		List<DataObject> selecetd = new ArrayList();
		// When the checked selection is invalid nothing is added; orderList and removeAll still
		// run, but with an empty selection srcList is unchanged.
		if(!isMultOper(srcList)){//对异步连接器是否同时操作了2条以上
			for (int i = 0; i < srcList.size(); i++) {
				DataObject to = (DataObject)srcList.get(i) ;
				if (to.isCheck()) {
					DataObject d = to.clone();
					ProtocolConfig bind_new = mng.getProtocol(d.getId()).getInnerBind();
					int iod  = bind_new.getIODirection() ;
					if(destList.size()==0){//第一条连接器直接添加，不作任何判断
						destList.add(d) ;
						
					}else{
						if(bind_new.getMode()==0){//同步协议不能与其他协议并存
							Util.showMsg("同步协议只能单独配置！") ;
							return ;
						}
						ProtocolConfig bind_old = mng.getProtocol(((Protocol)destList.get(0)).getId()).getInnerBind();
						//由于上面已经判断了所添加和原先存在的不能有同步协议的情况存在，因此在此，只需要判断其中一个是同步的即可
						if( bind_old.getMode()==0){
							Util.showMsg("同步协议只能单独配置！") ;
							return ;
						}
						if(bind_new.getMode()==0){
							Util.showMsg("同步协议只能单独配置！") ;
							return ;
						}
						// When the IO direction matches, the entry added earlier in this same call
						// (two rows checked, destList was empty) is taken back out. Returning here
						// leaves srcList untouched.
						if(iod==bind_old.getIODirection()){//单条异步方式
							Util.showMsg("请选择不同异步方式的协议！") ;
							if(multcheck)
								destList.remove(0);
							return ;
						}else{
							//倒换一下顺序
							
							DataObject temp =(DataObject)destList.get(0);
							destList.clear() ;
							destList.add(d) ;
							destList.add(temp) ;
						}
						
					}
					// 添加状态浏览器中选中状态无效，mark需要
					 d.setCheck(false);
					// The original, not the clone, is recorded so that removeAll at the end drops
					// it from srcList.
					selecetd.add(to);
				}
			}
		}
		orderList(destList);
		srcList.removeAll(selecetd);
	}
	/**
	 * Returns true, after showing a message, when the checked rows cannot be added together. That
	 * is the case for more than two rows, or for two rows that are not both mode 1 (asynchronous).
	 * Zero or one checked row, or fewer than two rows in total, returns false.
	 */
	public boolean isMultOper(List srcList){
		List<ProtocolConfig> temp = new ArrayList();
		if(srcList!=null&&srcList.size()<2)
			return false ;
		for (int i = 0; i < srcList.size(); i++) {
			DataObject to = (DataObject)srcList.get(i) ;
			if (to.isCheck()) {
				
				ProtocolConfig bind_new = mng.getProtocol(to.getId()).getInnerBind();
				temp.add(bind_new);
			}
		}
		if(temp.size()>2){
			Util.showMsg("最多只能选择两条异步协议！") ;
			return true ;
		}
		else if(temp.size()==2){
			if(temp.get(0).getMode()==1&&temp.get(1).getMode()==1)
				return false ;
			else {
				Util.showMsg("最多只能选择两条异步协议！") ;
				return true ;
			}
			
		}else{
			return false ;
		}
	}
	public int isMultCkeck(List srcList){
		int index = 0 ;
		for (int i = 0; i < srcList.size(); i++) {
			DataObject to = (DataObject)srcList.get(i) ;
			if (to.isCheck()) {
				index ++ ;
			}
		}
		return index ;
	}
	/**
	 * Checked entries are unchecked and cloned back into srcList. The originals are removed from
	 * destList only after the loop, so indices do not shift during it.
	 */
	@Override
	public void removeAdaptor(ActionEvent e) {
		List<DataObject> selecetd = new ArrayList();
		for (int i = 0; i < destList.size(); i++) {
			DataObject to = (DataObject)destList.get(i);
			if (to.isCheck()) {
				selecetd.add(to);
				DataObject s = (DataObject)destList.get(i) ;
				s.setCheck(false) ;
				srcList.add(s.clone()); 
			}
		}
		destList.removeAll(selecetd);
		
	}
}
