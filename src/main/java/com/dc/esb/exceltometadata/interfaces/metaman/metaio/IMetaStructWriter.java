/*
 * Writer contract: setServiceID and setStruct supply the trade and service identifiers and the
 * input, output and error records, and the get methods return struct text for a metadata ID and
 * scene.
 */
package com.dc.esb.exceltometadata.interfaces.metaman.metaio;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;

import java.util.List;

public interface IMetaStructWriter {
	String getStruct(String metaID, String meta_scene);

	String getInputStruct(List<IRecord> meta, String metaID, String meta_scene);

	String getOutputStruct(List<IRecord> meta, String metaID, String meta_scene);

	void setServiceID(String tpg_id, String tpg_scene, String svr_id, String svr_scene);

	void setStruct(List<IRecord> input, List<IRecord> output, List<IRecord> error);

}
