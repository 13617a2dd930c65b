package com.dc.eai.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Loads the data dictionary from the dictionary database (load_dict_from_db=true). This
 * installation ships no dictionary database, so the load reports that and leaves the dictionary
 * as it is; the dictionary is loaded from metadata/metadata.xml when load_dict_from_db is false.
 */
public class DataDictionaryLoader {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DataDictionaryLoader.class);

	public void refreshLoad() {
		// This is only logged, not thrown, so the caller goes on with whatever the dictionary
		// already holds.
		log.error("no dictionary database in this installation: set load_dict_from_db=false to load metadata/metadata.xml");
	}
}
