package com.dc.esb.monitor.view.runtimecfg.interfaces;

import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;

import java.util.List;

/**
 * Database-specific DAO; one implementation exists per supported database, and all methods pass
 * exceptions up to the caller.
 */
public interface EsbRuntimeDbOperateService {

	/**
	 * @param String serviceid
	 * @param String filetype
	 * @param List<EsbRuntimeFileInBean> list
	 * 	 */
	public void saveOrUpdateRuntimeFile(String serviceid, String filetype,
			List<EsbRuntimeFileInBean> list) throws Exception;
	
	/**
	 * @param String serviceid
	 * @param String filetype
	 * @param List<EsbRuntimeFileInBean> list
	 * 	 */
	public void saveOrUpdateRuntimeFileSg(String serviceid, String filetype,
			List<EsbRuntimeFileInBean> list) throws Exception;

	/**
	 * Saves a single file bean, unlike the list-based saveOrUpdate methods.
	 */
	public void saveRuntimeFileOne(EsbRuntimeFileBean fileBean)throws Exception;

	/**
	 * 判断是否存在该服务的运行时数据
	 * 
	 * @param serviceid
	 */
	public boolean isExistRuntimeService(String serviceid, String servicetype,
			String projectid) throws Exception;

	/**
	 * 保存运行时服务
	 * 
	 * @param serviceid
	 */
	public int saveRuntimeService(String serviceid, String servicetype,
			String projectid) throws Exception;
	/**
	 * 判断是否存在该服务的运行时数据
	 * 
	 * @param serviceid
	 */
	public boolean isExistRuntimeServiceSg(String serviceid, String servicetype,
			String projectid,String nodeid) throws Exception;

	/**
	 * 保存运行时服务
	 * 
	 * @param serviceid
	 */
	public int saveRuntimeServiceSg(String serviceid, String servicetype,
			String projectid,String nodeid) throws Exception;
	
	/**
	 * Each list method filters by a side code such as in, out or all.
	 */
	public List<EsbRuntimeFileOutBean> getInterfaceList(String side)
			throws Exception;

	public List<EsbRuntimeFileOutBean> getMetadataList(String side)
			throws Exception;

	public List<EsbRuntimeFileOutBean> getBusiServiceList(String side)
			throws Exception;

	public List<EsbRuntimeFileOutBean> getBaseServiceList(String side)
			throws Exception;

	/**
	 * 取出关系文件列表
	 */
	public List<EsbRuntimeFileOutBean> getRelationList(String side)
			throws Exception;

	

	// 将对应表中内容清空
	public int clearMetadata() throws Exception;

	/**
	 * Clears the table holding interface-to-service relations and returns a count.
	 */
	public int clearInterfaceServiceRelation() throws Exception;

	/**
	 * 删除运行时数据表中的元数据文件
	 * 
	 * @throws Exception
	 */
	public int deleteMetadataByFilename(String filename) throws Exception;

	/**
	 * 删除运行时数据表中的元数据文件的的内容
	 * 
	 * @throws Exception
	 */
	public int deleteMetadataContentByFilename(String filename) throws Exception;
	
	/**
	 * 更新运行时文件内容
	 * 
	 * @throws Exception
	 */
	public int updateRuntimeFile(String serviceid, String oldfileName,byte[] fileblob) throws Exception ;
	/**
	 * 删除运行时数据文件
	 * 
	 * @throws Exception
	 */
	public int deleteRuntimeFile(String serviceid, String runtimeFileName) throws Exception ;
	/**
	 * 删除运行时数据文件内容
	 * 
	 * @throws Exception
	 */
	public int deleteRuntimeFileContent(String fileid, String runtimeFileName) throws Exception ;
	/**
	 * 判断运行时服务文件下是否有文件存在
	 * @param serviceid
	 * @return boolean
	 */
	public boolean checkRuntimeFile(String serviceid) throws Exception ;
	/**
	 * 删除运行时服务目录
	 * @param serviceid
	 */
	public void deleteRuntimeService(String serviceid) throws Exception ;
	
	/**
	 * 根据不同的SlaOla运行服务取出不同的返回列表
	 * @param serviceSlaOla
	 * @param sideAll
	 * @return List<EsbRuntimeFileOutBean>
	 */
	public List<EsbRuntimeFileOutBean> getSlaOlaList(String serviceSlaOla, String sideAll) 
			throws Exception;
	
	/**
	 * 根据不同的FlowAdapter运行服务取出不同的返回列表
	 * @param serviceFlowAdapter
	 * @param sideAll
	 * @return List<EsbRuntimeFileOutBean>
	 */
	public List<EsbRuntimeFileOutBean> getAdapterFlowList(String serviceFlowAdapter, String sideAll) 
			throws Exception;
}
