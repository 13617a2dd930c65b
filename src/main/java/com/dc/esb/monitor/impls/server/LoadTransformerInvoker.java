/*
 * Answers an admin request by building, for one service id or for every service id stored under a
 * location, one struct per transformer target, and packs them all into a single byte reply. Each
 * struct carries the target's mapping, schema and metadata details. invoke picks the id list from
 * the body and headers, getTransformerList reads ids from the database, and loadSingle appends
 * structs to the one Array passed in. Decoding, encoding and query failures are logged and passed
 * over, so the reply can hold fewer structs, or none, rather than an error.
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
import com.dc.esb.monitor.impls.metadata.SchemaSvc;
import com.dc.esb.monitor.impls.service.TransformerSvc;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadTransformerInvoker implements ICompInvoker {
	private final MyLog log = MyLogHelper.getFactory().getLog(
			LoadTransformerInvoker.class);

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
			// Only the presence of the header matters, not its value; the whole body is then taken
			// as the one id.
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

		// Every id writes into the same Array, so structs from all ids end up in one list in id
		// order, each id adding one struct per mapping entry.
		for (String tran : transformers) {

			loadSingle(tran, array);
		}
		// The array is stored under this exact key, spelled as shown; readers of the reply must
		// use the same key.
		cd.addArray("tranformers", array);

		return new NewConvertUtil().pack(cd);
	}

	/**
	 * Runs the named statement getTransNameList with the location as its only parameter and
	 * collects the serviceid column of each row; on DBException the error is logged and the list
	 * gathered so far is returned.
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
	 * Appends one struct to array for each entry of the service's mapping map, whose keys are
	 * target ids and whose values are mapping texts; a null or empty map adds nothing. Text values
	 * such as mapping, schema and the indexed file contents are URL-encoded as UTF-8 before being
	 * stored.
	 */
	public void loadSingle(String serviceid, Array array) {

		TransformerSvc svc = new TransformerSvc();
		Map<String, String> map = svc.getMapping(serviceid);
		if (null == map || map.size() == 0)
			return;

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String targetId = it.next();
			String mapping = map.get(targetId);
			SchemaSvc schemaSvc = new SchemaSvc();
			// The schema map supplies both the fixed columns read next and the numbered keys read
			// in the loops below; a missing key just yields null.
			Map<String, String> schema = schemaSvc.getSchemasByTrans(targetId);
			String schemadata = schema.get("SERVICE_METADATA_SCHEMA");
			String type = schema.get("SERVICE_METADATA_TYPE");
			String targetsvcid = schema.get("SERVICE_SERVICEID");
			String innerorder = schema.get("SERVICE_PARAMETER_INDEX");
			String metadata = schema.get("SERVICE_METADATA_DATA");
			String metadataLen = schema.get("SERVICE_METADATA_LENGTH");
			String schemaLen = schema.get("SERVICE_METADATA_SCHEMA_LENGTH");
			String metadataFile = schema.get("SERVICE_METADATA_DATA_FN");
			String schemaFile = schema.get("SERVICE_METADATA_SCHEMA_FN");

			try {
				if (metadata != null) {
					metadata = URLEncoder.encode(metadata, "utf8");
				}
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

			CompositeData cd = new CompositeData();

			Field idField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field targetField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field typeField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field orderField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field schemaField = new Field(new FieldAttr(FieldType.FIELD_STRING,
					10));
			Field metadataLenField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field schemaLenField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field metadataField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field mappingField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field metadataFileField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));
			Field schemaFileField = new Field(new FieldAttr(
					FieldType.FIELD_STRING, 10));

			schemaFileField.setValue(schemaFile);
			metadataFileField.setValue(metadataFile);

			// Every struct built for this call repeats the requested service id, while targetsvcid
			// comes from the schema row rather than from the mapping key.
			idField.setValue(serviceid);
			targetField.setValue(targetsvcid);
			typeField.setValue(type);
			orderField.setValue(innerorder);
			metadataLenField.setValue(metadataLen);
			schemaLenField.setValue(schemaLen);
			// On an encoding failure the field is left without a value and the struct is still
			// added.
			try {
				mappingField.setValue(URLEncoder.encode(mapping, "utf8"));
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				schemaField.setValue(URLEncoder.encode(schemadata, "utf8"));
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}
			try {
				// metadataField, mappingField and schemaField are added to cd with the fixed fields
				// below.
				if (metadata != null) {
					metadataField.setValue(URLEncoder.encode(metadata, "utf8"));
				}
			} catch (UnsupportedEncodingException e) {
				if (log.isErrorEnabled()) {
					log.error(e, e);
				}
			}

			// The metadata length is absent when no referenced xml files were stored, and counts as
			// zero; a non-numeric one throws NumberFormatException. Zero or a negative value skips
			// the loop.
			int size = metadataLen == null ? 0 : Integer.valueOf(metadataLen);
			// Example: with metadataLen "2" this adds SERVICE_METADATA_DATA_FN_1 and
			// SERVICE_METADATA_DATA_1, then the _2 pair; numbering starts at 1, so the schema
			// map's numbered keys must start at 1 too.
			for (int i = 1; i <= size; i++) {
				Field impSchemaField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				String fn = "SERVICE_METADATA_DATA_FN_" + i;
				String dataName = "SERVICE_METADATA_DATA_" + i;
				Field fileNameField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				String data = schema.get(fn);
				fileNameField.setValue(data);
				String schemaData = schema.get(dataName);
				try {
					if (schemaData != null) {
						schemaData = URLEncoder.encode(schemaData, "utf8");
					}
					// A missing data entry stores null instead of skipping the key pair, so every
					// number up to the count appears in the struct.
					impSchemaField.setValue(schemaData);
				} catch (UnsupportedEncodingException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
				cd.addField(fn, fileNameField);
				cd.addField(dataName, impSchemaField);
			}

			// Same rule as the metadata count: an absent schema length counts as zero, and values
			// of 0 or below add no entries.
			int size1 = schemaLen == null ? 0 : Integer.valueOf(schemaLen);
			// Example: schemaLen "1" adds SERVICE_METADATA_SCHEMA_FN_1 and
			// SERVICE_METADATA_SCHEMA_1, keyed exactly as in the schema map so the reply reuses
			// the stored names.
			for (int i = 1; i <= size1; i++) {
				Field impSchemaField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				String fn = "SERVICE_METADATA_SCHEMA_FN_" + i;
				String dataName = "SERVICE_METADATA_SCHEMA_" + i;
				Field fileNameField = new Field(new FieldAttr(
						FieldType.FIELD_STRING, 10));
				String data = schema.get(fn);
				fileNameField.setValue(data);
				String schemaData = schema.get(dataName);
				try {
					if (schemaData != null) {
						schemaData = URLEncoder.encode(schemaData, "utf8");
					}
					impSchemaField.setValue(schemaData);
				} catch (UnsupportedEncodingException e) {
					if (log.isErrorEnabled()) {
						log.error(e, e);
					}
				}
				cd.addField(fn, fileNameField);
				cd.addField(dataName, impSchemaField);
			}
			// The counts placed under metadata.length and schema.length tell a reader how many
			// numbered pairs of each kind to look up.
			cd.addField("serviceid", idField);
			cd.addField("type", typeField);
			cd.addField("innerorder", orderField);
			cd.addField("metadata.length", metadataLenField);
			cd.addField("schema.length", schemaLenField);
			cd.addField("targetsvcid", targetField);
			cd.addField("schemadataFN", schemaFileField);

			cd.addField("metadataFN", metadataFileField);
			cd.addField("mappingdata", mappingField);
			cd.addField("schemadata", schemaField);
			cd.addField("metadata", metadataField);
			// cd is created anew for each target, so each struct holds only that target's fields.
			array.addStruct(cd);
		}
	}
}
