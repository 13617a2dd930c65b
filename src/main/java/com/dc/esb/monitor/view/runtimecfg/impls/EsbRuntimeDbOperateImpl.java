package com.dc.esb.monitor.view.runtimecfg.impls;

import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeCodeConstants;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileInBean;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;

import java.util.ArrayList;
import java.util.List;

public class EsbRuntimeDbOperateImpl implements EsbRuntimeDbOperate {
	private EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor
			.getDbService();	
	
	@Override
	public boolean saveOrUpdateRuntimeFile(String serviceid,
			String servicetype, String filetype, List<EsbRuntimeFileInBean> list) {

		// metadata和relation使用固定的serviceid
		if (EsbRuntimeCodeConstants.SERVICE_TYPE_METADATA
				.equals(servicetype)) {
			// Every metadata save goes under the single fixed id "esb_runtime_metadata", whatever
			// serviceid the caller passed.
			serviceid = EsbRuntimeCodeConstants.ESB_RUNTIME_METADATA;
		}
		if (EsbRuntimeCodeConstants.SERVICE_TYPE_RELATION.equals(servicetype)) {
			// For example, servicetype "relation" with serviceid "X" stores the files under
			// "relation".
			serviceid = EsbRuntimeCodeConstants.SERVICE_TYPE_RELATION;
		}
		
		boolean flag = false;
		try {
			// The first bean's project id stands for the whole batch. An empty list throws inside
			// the try, so the method returns false and writes nothing.
			boolean isExist = dbservice.isExistRuntimeService(serviceid,
					servicetype, list.get(0).getProjectid());
			if (!isExist) {
				dbservice.saveRuntimeService(serviceid, servicetype,
						list.get(0).getProjectid());
			}

			// Runs only after the service row is known to exist, because it is created first when
			// it was missing.
			dbservice.saveOrUpdateRuntimeFile(serviceid, filetype, list);
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;

	}

	@Override
	public boolean saveOrUpdateRuntimeFileSg(String serviceid,
			String servicetype, String filetype,
			List<EsbRuntimeFileInBean> list) {

		// metadata和relation使用固定的serviceid
		if (EsbRuntimeCodeConstants.SERVICE_TYPE_METADATA
				.equals(servicetype)) {
			serviceid = EsbRuntimeCodeConstants.ESB_RUNTIME_METADATA;
		}
		if (EsbRuntimeCodeConstants.SERVICE_TYPE_RELATION.equals(servicetype)) {
			serviceid = EsbRuntimeCodeConstants.SERVICE_TYPE_RELATION;
		}

		boolean flag = false;
		try {
			// Same flow as saveOrUpdateRuntimeFile, except the existence check and the insert also
			// use the first bean's node id.
			boolean isExist = dbservice.isExistRuntimeServiceSg(serviceid,
					servicetype, list.get(0).getProjectid(),list.get(0).getNodeid());
			if (!isExist) {
				dbservice.saveRuntimeServiceSg(serviceid, servicetype,
						list.get(0).getProjectid(),list.get(0).getNodeid());
			}

			dbservice.saveOrUpdateRuntimeFileSg(serviceid, filetype, list);
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;

	}

	@Override
	public List<EsbRuntimeFileOutBean> getRuntimeResource(String type,
			String side) {

		// Starts as an empty list, so an unmatched type such as "sla_ola" or a query failure
		// returns an empty list rather than null.
		List<EsbRuntimeFileOutBean> listData = new ArrayList<>(0);
		try {
			if (EsbRuntimeCodeConstants.SERVICE_TYPE_BASE.equals(type)) {
				listData = dbservice.getBaseServiceList(side);
			} else if (EsbRuntimeCodeConstants.SERVICE_TYPE_BUSI.equals(type)) {
				listData = dbservice.getBusiServiceList(side);
			} else if (EsbRuntimeCodeConstants.SERVICE_TYPE_METADATA
					.equals(type)) {
				listData = dbservice.getMetadataList(side);
			} else if (EsbRuntimeCodeConstants.FILETYPE_INTERFACE.equals(type)) {
				listData = dbservice.getInterfaceList(side);
			} else if (EsbRuntimeCodeConstants.SERVICE_TYPE_RELATION
					.equals(type)) {
				listData = dbservice.getRelationList(side);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listData;
	}

	@Override
	public boolean clearMetadata() {
		boolean flag = false;
		try {
			dbservice.clearMetadata();
			// The int that clearMetadata returns is ignored, so success means only that no
			// exception was thrown.
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean clearInterfaceServiceRelation() {
		boolean flag = false;
		try {
			dbservice.clearInterfaceServiceRelation();
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
	@Override
	public boolean deleteMetadata(String filename) {
		boolean flag = false;
		try {
			// Content rows are deleted before the file rows. If the second call throws, the
			// content is already gone and the method still returns false.
			dbservice.deleteMetadataContentByFilename(filename);
			dbservice.deleteMetadataByFilename(filename);
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
	@Override
	public boolean updateRuntimeFile(String serviceid, String oldfileName,byte[] fileblob) {
		boolean flag = false;
		try {
			dbservice.updateRuntimeFile(serviceid, oldfileName,fileblob);
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean deleteRuntimeFile(String serviceid, String oldfileName) {
		boolean flag = false;
		try {
			// Runs in order: remove the file's content, remove the file, then remove the service
			// itself once checkRuntimeFile reports that no files remain under it.
			dbservice.deleteRuntimeFileContent(serviceid, oldfileName);
			dbservice.deleteRuntimeFile(serviceid, oldfileName);
			boolean isExist = dbservice.checkRuntimeFile(serviceid);
			if(!isExist){
				dbservice.deleteRuntimeService(serviceid);
			}
			flag = true;
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public List<EsbRuntimeFileOutBean> getRuntimeResourceSlaOla(String serviceSlaOla,String sideAll) {
		// Unlike getRuntimeResource, this returns null rather than an empty list when the query
		// throws, so callers must check for null.
		List<EsbRuntimeFileOutBean> res = null;
		try {
			res = dbservice.getSlaOlaList(serviceSlaOla,sideAll);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public List<EsbRuntimeFileOutBean> getRuntimeResourceAdapterFlow(
			String serviceFlowAdapter, String sideAll) {
		return null;
	}

}
