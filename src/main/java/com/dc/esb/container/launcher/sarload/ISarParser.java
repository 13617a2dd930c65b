package com.dc.esb.container.launcher.sarload;

import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Resources;

/**
 * Implementations are created by reflection from a class name, so they need a public no-argument
 * constructor.
 */
public interface ISarParser {

	/**
	 * 服务 sar解释器
	 *
	 * @param resource 记录资源信息
	 * @param reader 记录每个资源的详细信息
	 */
	public void parse(Resources resource, ProjectReader reader);
        
}
