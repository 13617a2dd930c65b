package com.dc.esb.container.databinding;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.sdo.sdomapping.Mappings;
import com.dc.esb.sdo.sdomapping.SdoMappingsDocument;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads the mapping files (sdoMappings) that the mapping engines use.
 */
public class MappingConfig {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MappingConfig.class);

	private static final MappingConfig instance = new MappingConfig();

	public static MappingConfig getInstance() {
		return instance;
	}

	/**
	 * The mappings of the file at mappingPath; a missing file throws, a file that cannot be
	 * parsed gives null.
	 */
	public Mappings getMappings(String mappingPath) throws FileNotFoundException {
		File file = new File(mappingPath);
		if (!file.exists())
			throw new FileNotFoundException("映射文件不存在: " + mappingPath);
		try {
			return SdoMappingsDocument.Factory.parse(file).getSdoMappings().getSdoMapping();
		} catch (Exception e) {
			log.error("映射文件格式错误: " + mappingPath, e);
			return null;
		}
	}
}
