/*
 * Applies an archive's host mappings. Every source-to-destination pair across all host resource
 * groups is set on the HostMappingManager singleton, and the config file is then updated once.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.hostmapping.HostMappingManager;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.HostMapResourceControl;
import com.dc.esb.project.bean.Resources;

import java.util.List;

public class HostMappingSarParser implements ISarParser {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			HostMappingSarParser.class);

	@Override
	public void parse(Resources resource, ProjectReader reader) {
        List<HostMapResourceControl> hostResources = resource.getOpt().getHostResources();
        // Expects a non-null list. An empty one only logs at debug level and leaves the config
        // file unchanged.
        if(hostResources.size() > 0){
        	HostMappingManager manager = HostMappingManager.getInstance();
        	for(HostMapResourceControl hostMapResourceControl : hostResources){
        		List<HostMapResourceControl.HostMap> hostMaps = hostMapResourceControl.getHostMaps();
        		if(hostMaps.size() > 0){
        			for(HostMapResourceControl.HostMap hostMap : hostMaps){
        				manager.setPoperValue(hostMap.getSourceHost(), hostMap.getDestHost());
        			}
        		}
        	}
        	// Runs once after all pairs are set, not once per mapping.
        	manager.updateConfigFile();
        }else{
        	if (log.isDebugEnabled()) log.debug("不存在host映射条目");
        }
	}

}
