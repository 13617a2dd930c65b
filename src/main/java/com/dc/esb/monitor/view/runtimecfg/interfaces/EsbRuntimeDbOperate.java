package com.dc.esb.monitor.view.runtimecfg.interfaces;

import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;

import java.util.List;

/**
 * Facade used by the view; every method reports failure through its return value instead of an
 * exception.
 */
public interface EsbRuntimeDbOperate {
	
	/**
	 * @param serviceid
	 * @param servicetype
	 * @param filetype
	 * @param list
	 * @return boolean 更新或保存成功
	 */
	public boolean saveOrUpdateRuntimeFile(String serviceid,
			String servicetype, String filetype, List<EsbRuntimeFileInBean> list);
	
	/**
	 * @param serviceid
	 * @param servicetype
	 * @param filetype
	 * @param list
	 * @return boolean 更新或保存成功
	 */
	public boolean saveOrUpdateRuntimeFileSg(String serviceid,
			String servicetype, String filetype, List<EsbRuntimeFileInBean> list);
	
	/**
	 * 取出在界面上显示的信息
	 * @param type
	 * @param side
	 * @return List
	 */
	public List<EsbRuntimeFileOutBean> getRuntimeResource(String type, String side);
	/**
	 * 清空元数据的表
	 * @return
	 */
	public boolean clearMetadata();
	
	/**
	 * 清空接口和服务关系的表
	 * @return
	 */
	public boolean clearInterfaceServiceRelation();
	/**
	 * 删除元数据信息
	 * @return
	 */
	public boolean deleteMetadata(String filename);
	
	/**
	 * Returns true when the DAO call completes without throwing, whatever row count it reports.
	 */
	public boolean updateRuntimeFile(String serviceid, String oldfileName,byte[] fileblob);
	
	/**
	 * Also deletes the owning service once it has no files left.
	 */
	public boolean deleteRuntimeFile(String serviceid, String oldfileName);
	/**
	 * @param String serviceSlaOla
	 * @param String sideAll
	 * @return List<EsbRuntimeFileOutBean>
	 */
	public List<EsbRuntimeFileOutBean> getRuntimeResourceSlaOla(String serviceSlaOla,String sideAll);
	/**
	 * @param String serviceFlowAdapter
	 * @param String sideAll
	 * @return List<EsbRuntimeFileOutBean>
	 */
	public List<EsbRuntimeFileOutBean> getRuntimeResourceAdapterFlow(String serviceFlowAdapter,String sideAll);
	

}
