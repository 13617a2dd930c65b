/*
 * Answers an admin request with the transformer mapping records of one service id or of every
 * service id stored under a location, packed as an array of structs under the key transformers.
 * invoke chooses the ids, getTransformerList reads them from the database, and loadSingle appends
 * one struct per target to the shared Array. In contrast to LoadTransformerInvoker, each struct
 * carries the mapping text unencoded together with source ids and the service's transform type,
 * with no schema or metadata lookup.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.metadata.manager.MetadataEntity;
import com.dc.esb.monitor.impls.metadata.model.CompositeMetadataElement;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 获取数据交换对象
 */
public class LoadTransformersInvoker implements ICompInvoker {
	private final MyLog log = MyLogHelper.getFactory().getLog(
			LoadTransformersInvoker.class);

	/**
	 * body: a service id when the MXSD_LOAD_SINGLE header is set, otherwise a
	 * location whose transformers are all loaded.
	 */
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {

		CompositeData cd = new CompositeData();
		Array array = new Array();
		List<String> transformers = new ArrayList();
		try {
			// Only the presence of the header counts; the whole body is then the single service
			// id.
			if (headers.getProperty("MXSD_LOAD_SINGLE") != null) {
				transformers.add(new String(body, "utf-8"));
			} else {
				transformers = getTransformerList(new String(body, "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}

		for (String tran : transformers) {

			loadSingle(tran, array);
		}
		cd.addArray("transformers", array);

		return new NewConvertUtil().pack(cd);
	}

	/**
	 * Collects the serviceid column of each row the getTransNameList statement returns for the
	 * location; a DBException is logged and the list gathered so far is returned.
	 */
	private List<String> getTransformerList(String location) {

		String sql = "getTransNameList";
		List<String> list = new ArrayList<String>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("location", location);
		try {
			List<Map<String, String>> rest = DBProcessHelper
					.execute(new DBGhost(sql, param));

			for (Map item : rest) {
				list.add((String)item.get("serviceid"));
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return list;
	}

	/**
	 * Uses three TransformerSvc lookups keyed by the requested service id: mapping text per target
	 * id, source ids per target id, and a type map from which only the service id's own entry is
	 * read.
	 */
	public void loadSingle(String serviceid, Array array) {

		TransformerSvc svc = new TransformerSvc();
		Map<String, String> map = svc.getMapping(serviceid);
		// A target with no entry in this map gets null as its sourceids value.
		Map<String, String> sourceIDMap = svc.getSourceIds(serviceid);

		if (null == map || map.size() == 0)
			return;

		Map<String, String> typeMap = svc.getMappingType(serviceid);
		// One transform type per service, so every struct from this call carries the same value.
		String transformType = typeMap.get(serviceid);

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String targetId = it.next();
			String mapping = map.get(targetId);
			String sourceids = sourceIDMap.get(targetId);
			CompositeData cd = new CompositeData();

			Field idField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field targetField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field dbtargetField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field sourceIDs = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));

			Field mappingField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field ruleField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field transformTypeField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));

			idField.setValue(serviceid);
			// Both targetsvcid and dbtargetsvcid carry the mapping key itself.
			targetField.setValue(targetId);
			sourceIDs.setValue(sourceids);
			transformTypeField.setValue(transformType);

			mappingField.setValue(mapping);
			dbtargetField.setValue(targetId);

			cd.addField("serviceid", idField);
			cd.addField("type", typeField);
			cd.addField("sourceids", sourceIDs);
			cd.addField("targetsvcid", targetField);
			cd.addField("dbtargetsvcid", dbtargetField);
			cd.addField("mappingdata", mappingField);
			cd.addField("transformtype", transformTypeField);

			array.addStruct(cd);
		}
	}

	/**
	 * Builds a map of the given target id and type, then scans the metadata elements of that
	 * target's composite entity for one whose data type is xml and whose type matches, storing its
	 * name under instance.
	 */
	private Map<String, String> getSchemasByTrans(String targetId, String type) {
		Map<String, String> schemaMap = new HashMap();
		schemaMap.put("targetsvcid", targetId);
		schemaMap.put("type", type);

		CompositeMetadataElement cme = MetadataEntity.getInstanc().getEntity(
				targetId);

		IMetadataElement[] elems = cme.getElements();
		if (elems != null && elems.length > 0) {
			for (IMetadataElement elem : elems) {
				// Both tests ignore case, and the first element passing them is returned, so later
				// matches are never looked at.
				if ("xml".equalsIgnoreCase(elem.getDataType())) {
					if (type.equalsIgnoreCase(elem.getType())) {
						schemaMap.put("instance", elem.getName());

						return schemaMap;
					}
				}
			}

		}

		// null, not the partly filled map, signals that no matching xml element exists, including
		// when the entity has no elements.
		return null;
	}
}
