/*
 * Lazily built singleton map from base-service name to BaseServiceBean. initPool loads the beans,
 * merges entries with the same name, and then copies into each bean's ext-prop map the properties
 * of its whole parent chain. getPool builds the map on first use, and refreshpool rebuilds it.
 * Parent chains are collected in the shared list field, which callers clear before calling
 * getAllParents.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.PropertyBean;
import com.dc.esb.monitor.impls.util.BaseServiceBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseServicePool {
	private HashMap<String, BaseServiceBean> pool = null;

	private static BaseServicePool instance = null;
	
	private List<String> list = new ArrayList<String>();

	private BaseServicePool() {

	}

	public void initPool() {
		pool = new HashMap<String, BaseServiceBean>();
		List<BaseServiceBean> list = new BaseServiceBeanUtil().initBaseServiceBeanPool();
		this.setPool(new HashMap<String, BaseServiceBean>());
		for (BaseServiceBean bean : list) {
			String serviceid = bean.getName();
			BaseServiceBean b = this.getPool().get(serviceid);

			// A repeated name merges the later bean's properties into the first bean, and later
			// values win on equal keys.
			if (b != null) {
				b.getPropsMap().putAll(bean.getPropsMap());
				bean = b;
			}
			this.getPool().put(serviceid, bean);
		}
		
		this.processParentParams();
		
	}

	public static BaseServicePool getInstance() {
		if (instance == null) {
			instance = new BaseServicePool();
		}

		return instance;
	}

	private void processParentParams() {
		Set<Map.Entry<String, BaseServiceBean>> set = this.getPool().entrySet();
		Iterator<Map.Entry<String, BaseServiceBean>> i = set.iterator();
		while (i.hasNext()) {
				String key = i.next().getKey();
				BaseServiceBean value = this.getPool().get(key);		
				String parent = value.getParent();
				list.clear();
				List<String> parentList = getAllParents(parent);
				// Ancestors are applied farthest first, so nearer ones override. For C with parent
				// B and grandparent A, the list is [B, A]: A's properties go in first, then B's
				// replace any shared keys.
				for(int k= parentList.size()-1;k>-1;k--){
					value.getExtPropbeans().putAll(proccer(parentList.get(k)));
				}
		}
   }
	/**
	 * Appends parent and its ancestors to the shared list and returns that same list. The
	 * recursion stops once a parent name is not found in the pool.
	 */
	public List<String> getAllParents(String parent){
		if(parent!=null){
        list.add(parent);
		}
		String prvParent = getPrvParent(parent);
		if(!"".equals(prvParent)){
             getAllParents(prvParent);
		}
		return list;
	}
	private String getPrvParent(String parent){
		BaseServiceBean p = this.getPool().get(parent);
		if (p != null) {
			return p.getParent();
		} else {
			return "";
		}				
	}
	private Map<String, PropertyBean> proccer(String parent){
		BaseServiceBean bean = this.getPool().get(parent);	
		if (bean == null) {
			return new HashMap();
		}		
		return bean.getPropsMap() == null ? new HashMap() : bean.getPropsMap();	
	}

	public void setPool(HashMap<String, BaseServiceBean> pool) {
		this.pool = pool;
	}

	public HashMap<String, BaseServiceBean> getPool() {
		if (pool == null)
			this.initPool();

		return pool;
	}
	// 判断parent是否为name本身或name的子节点
	public boolean isMyChild(String parent,String name){
		// getPool builds the pool first if needed, so the walk has data.
		this.getPool();
		list.clear();
		List<String> parentList = getAllParents(parent);
		return parentList.contains(name);
	}
	/**
	 * 刷新基础服务节点池
	 */
	public static void refreshpool(){
		// Rebuilds the pool in place. getInstance must already have run, and holders of the
		// instance see the new content.
		instance.initPool();
	}
}
