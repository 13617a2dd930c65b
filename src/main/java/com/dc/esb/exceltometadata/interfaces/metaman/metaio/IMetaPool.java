package com.dc.esb.exceltometadata.interfaces.metaman.metaio;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;

import java.io.IOException;
import java.util.List;

public interface IMetaPool {
	/**
	 * 判断元数据池中是否存在元数据
	 * @param metaName 元数据名称
	 * @return 存在否
	 */
	boolean hasMeta(String metaName);
	
	/**
	 * 向元数据池中添加元数据
	 * @param meta 元数据
	 */
	void appendMeta(IRecord meta);
	
	/**
	 * 保存交易+服务的元数据到文件
	 */
	void save(String s_tpg_id, String s_tpg_scene, String path_tpg,String job, 
			String s_svr_id, String s_svr_scene, String path_svr, String type) throws IOException;

	/**
	 * 列出整个池中的所有元数据
	 * @return 该池中的所有元数据
	 */
	List<IRecord> list();

	/**
	 * Returns the records that match both the id and the scene.
	 */
	List<IRecord> find(String meta_id, String meta_scene);

}
