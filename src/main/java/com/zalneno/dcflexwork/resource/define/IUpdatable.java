/*
 * Declares one callback that hands the implementer updated data as a raw HashMap.
 */
package com.zalneno.dcflexwork.resource.define;

import java.util.HashMap;

/**  
 * <p>Title:IUpdatable服务器端接口</p>  
 */
public interface IUpdatable {
	public void updateData(HashMap data);
}
