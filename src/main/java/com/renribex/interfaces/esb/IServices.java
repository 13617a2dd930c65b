/*
 * Keyed store of service addresses. It lets callers add, look up, test for and remove an entry by
 * string key, and get all entries as a map.
 */
package com.renribex.interfaces.esb;

import com.renribex.interfaces.esb.client.IServiceAddress;

import java.util.Map;

/**
 * Title: DCFS
 * Description: 服务的存取接口
 */
public interface IServices {
	
	public IServiceAddress getIServiceAddress(String key);
	
	public void addService(String key,IServiceAddress service);

	public boolean contains(String key);

	public Map<String, IServiceAddress> getAllService();
	
	public void removeService(String key);
}
