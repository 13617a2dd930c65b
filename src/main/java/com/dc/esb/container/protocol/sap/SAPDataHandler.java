/*
 * Converts between plain Java maps and SAP JCo parameter lists in both directions. writeData
 * copies values keyed by field name from one map into the import, changing and table lists, going
 * through fillStructure for structures and writeTable for tables. readParameListData does the
 * reverse through readStructure and readOneTable and returns a single map. Structures map to
 * nested Map values and tables to a List of row Maps. XSTRING byte fields travel as Base64 text
 * wrapped with "&#xA;" on read and unwrapped on write, so read output can be passed back to
 * writeData.
 */
package com.dc.esb.container.protocol.sap;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Codecs;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SAPDataHandler {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SAPDataHandler.class);

	/**
	 * Fills the three lists in order: parameters, changing parameters, then tables. Any list may
	 * be null and is then skipped, but keyValueData is dereferenced whenever a list is present. A
	 * field whose key is missing or maps to null keeps the value JCo already holds. A structure
	 * field expects a Map and a table field a List of Maps; any other type fails the cast with
	 * ClassCastException.
	 */
	public static void writeData(JCoParameterList parameterList,
			JCoParameterList Changingparamer, JCoParameterList tableParamer,
			Map<String, Object> keyValueData) throws Exception {
		if (parameterList != null) {
			if (log.isDebugEnabled()) {
				log.debug("填入parameter数据");
			}
			for (JCoField field : parameterList) {
				String fieldName = field.getName();
				Object fieldValue = keyValueData.get(fieldName);
				// Structure fields are handled entirely here and never reach setValue below; a
				// null entry leaves the whole structure unchanged.
				if (field.isStructure()) {
					if (fieldValue != null) {
						Map<String, Object> structureData = (Map<String, Object>) fieldValue;
						fillStructure(structureData, field);
						continue;
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Changingparamer的struct为空，name=" + fieldName
									+ ",value=" + fieldValue);
						}
					}
					continue;
				}

				if (fieldValue != null) {
					if (log.isDebugEnabled()) {
						log.debug("填充parameter数据，name=" + fieldName + ",value="
								+ fieldValue);
					}
					// An XSTRING value must be a Base64 String. The "&#xA;" line breaks added by
					// the read side are removed before decoding, so a value read here can be
					// written back.
					if ("XSTRING".equalsIgnoreCase(field.getTypeAsString())) {
						String str = (String) fieldValue;
						str = str.replaceAll("&#xA;", "");
						field.setValue(Codecs.Base64.decode(str));
					} else {
						// Non-XSTRING values go to JCo as given, so any type conversion, such as a
						// String into a numeric field, is left to JCo's setValue.
						field.setValue(fieldValue);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("填充parameter数据失败，name=" + fieldName + ",value="
								+ fieldValue);
					}
				}
			}
		}
		if (Changingparamer != null) {
			if (log.isDebugEnabled()) {
				log.debug("填入Changingparamer数据");
			}
			// Same handling as the parameter loop above; because both read the same map, a name
			// present in both lists is written into both.
			for (JCoField field : Changingparamer) {
				String fieldName = field.getName();
				Object fieldValue = keyValueData.get(fieldName);
				if (field.isStructure()) {
					if (fieldValue != null) {
						Map<String, Object> structureData = (Map<String, Object>) fieldValue;
						fillStructure(structureData, field);
						continue;
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Changingparamer的struct为空，name=" + fieldName
									+ ",value=" + fieldValue);
						}
					}
					continue;
				}
				if (fieldValue != null) {
					if (log.isDebugEnabled()) {
						log.debug("填充Changingparamer数据，name=" + fieldName + ",value="
								+ fieldValue);
					}

					if ("XSTRING".equalsIgnoreCase(field.getTypeAsString())) {
						String str = (String) fieldValue;
						str = str.replaceAll("&#xA;", "");
						field.setValue(Codecs.Base64.decode(str));
					} else {
						field.setValue(fieldValue);
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("填充Changingparamer数据失败，name=" + fieldName
								+ ",value=" + fieldValue);
					}
				}
			}
		}
		if (tableParamer != null) {
			if (log.isDebugEnabled()) {
				log.debug("填入table数据");
			}
			// Tables are looked up in the same flat map, keyed by table name.
			writeTable(tableParamer, keyValueData);
		}

	}

	/**
	 * Appends one row per Map in the list after any rows the table already holds; existing rows
	 * are never cleared, and an empty list adds nothing.
	 */
	private static void writeTable(JCoParameterList parameterlist,
			Map<String, Object> keyValueData) {
		JCoFieldIterator tablesIt = parameterlist.getFieldIterator();
		while (tablesIt.hasNextField()) {
			JCoField fieldTable = tablesIt.nextField();
			String tableName = fieldTable.getName();
			Object tableData = keyValueData.get(tableName);
			JCoTable table = fieldTable.getTable();
			if (tableData != null) {
				List<Map<String, Object>> rowdata = (List<Map<String, Object>>) tableData;
				for (Map<String, Object> map : rowdata) {
					// appendRow also moves the table's row cursor to the new row, which is why the
					// setValue calls below land in that row. Columns whose key is missing or null
					// keep the new row's initial value.
					table.appendRow();
					JCoFieldIterator fieldsIt = table.getFieldIterator();
					while (fieldsIt.hasNextField()) {
						JCoField comfield = fieldsIt.nextField();
						String fieldname = comfield.getName();
						Object value = map.get(fieldname);
						if (value != null) {
							if (log.isDebugEnabled()) {
								log.debug("填充table数据，tablename="
										+ tableName + "，name=" + fieldname
										+ ",value=" + value.toString());
							}
							if ("XSTRING".equalsIgnoreCase(comfield
									.getTypeAsString())) {
								String str = (String) value;
								str = str.replaceAll("&#xA;", "");
								comfield.setValue(Codecs.Base64.decode(str));
							} else {
								comfield.setValue(value);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Writes a Map into a structure field by its component names, recursing for nested structures
	 * with the Map stored under that component's name.
	 */
	private static void fillStructure(Map<String, Object> keyValueData,
			JCoField field) {
		if (log.isDebugEnabled()) {
			log.debug("填入struct数据");
		}
		JCoFieldIterator structureFields = field.getStructure()
				.getFieldIterator();
		while (structureFields.hasNextField()) {
			JCoField nextField = structureFields.nextField();
			String name = nextField.getName();
			Object fieldValue = keyValueData.get(name);
			if (nextField.isStructure()) {
				Map<String, Object> structureData = (Map<String, Object>) fieldValue;
				fillStructure(structureData, nextField);
				continue;
			}
			if (fieldValue != null) {
				if (log.isDebugEnabled()) {
					log.debug("填充struct数据，name=" + name + ",value=" + fieldValue);
				}

				if ("XSTRING".equalsIgnoreCase(nextField.getTypeAsString())) {
					String str = (String) fieldValue;
					str = str.replaceAll("&#xA;", "");
					nextField.setValue(Codecs.Base64.decode(str));
				} else {
					nextField.setValue(fieldValue);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("填充struct数据失败，name=" + name + ",value=" + fieldValue);
				}
			}
		}
	}

	/**
	 * Builds one HashMap from all three lists, any of which may be null. Scalar fields are stored
	 * under their own names, and each structure becomes a Map under the structure's name. Each
	 * table becomes a List of row Maps under the table's name.
	 */
	public static Map<String, Object> readParameListData(
			JCoParameterList parameList, JCoParameterList Changingparamer,
			JCoParameterList tableData) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (parameList != null) {
			if (log.isDebugEnabled()) {
				log.debug("开始读取parameter数据");
			}

			for (JCoField field : parameList) {
				String fieldName = field.getName();
				if (field.isStructure()) {
					readStructure(field, result);
					continue;
				}

				Object fieldValue = field.getValue();

				if (log.isDebugEnabled()) {
					log.debug("读取parameter数据，name=" + fieldName + ",value="
							+ fieldValue + ",isbyte="
							+ (fieldValue instanceof byte[]));
				}

				// XSTRING bytes are Base64-encoded and split into 76-character lines joined by
				// "&#xA;", with no separator after the last line. For example, 160 characters
				// become 76 + "&#xA;" + 76 + "&#xA;" + 8. A length of exactly 152 ends with a
				// separator followed by an empty tail. This path has no null check before the
				// byte[] cast.
				if ("XSTRING".equalsIgnoreCase(field.getTypeAsString())) {
					String str = Codecs.Base64.encode((byte[]) fieldValue);
					StringBuilder sb = new StringBuilder();
					int num = str.length() / 76;
					int i = 0;
					for (i = 0; i < num; i++) {
						sb.append(str.substring(i * 76, (i + 1) * 76));
						sb.append("&#xA;");
					}
					sb.append(str.substring(i * 76, str.length()));
					result.put(fieldName, sb.toString());
				} else {
					// Non-XSTRING values are stored exactly as JCo returns them, including null.
					result.put(fieldName, fieldValue);
				}

			}
		}

		// Read after the parameters into the same map, so an entry here replaces a parameter entry
		// with the same name.
		if (Changingparamer != null) {
			for (JCoField field : Changingparamer) {
				String fieldName = field.getName();

				if (field.isStructure()) {
					readStructure(field, result);
					continue;
				}

				Object fieldValue = field.getValue();
				// Same 76-character Base64 wrapping as the parameter loop.
				if ("XSTRING".equalsIgnoreCase(field.getTypeAsString())) {
					String str = Codecs.Base64.encode((byte[]) fieldValue);
					StringBuilder sb = new StringBuilder();
					int num = str.length() / 76;
					int i = 0;
					for (i = 0; i < num; i++) {
						sb.append(str.substring(i * 76, (i + 1) * 76));
						sb.append("&#xA;");
					}
					sb.append(str.substring(i * 76, str.length()));
					result.put(fieldName, sb.toString());
				} else {
					result.put(fieldName, fieldValue);
				}
			}
		}

		if (tableData != null) {
			JCoFieldIterator tablesIt = tableData.getFieldIterator();
			while (tablesIt.hasNextField()) {
				JCoField field = tablesIt.nextField();
				List<Map<String, Object>> oneTableData = readOneTable(field);
				result.put(field.getName(), oneTableData);
			}
		}
		return result;
	}

	/**
	 * Walks the rows from first to last and returns one Map per row, in table order. The
	 * getNumRows check stops an empty table from producing a single row Map, since the do-while
	 * body runs once before nextRow is tested. The table's cursor is left on its last row.
	 */
	private static List<Map<String, Object>> readOneTable(JCoField field) {
		List<Map<String, Object>> rows = new LinkedList<Map<String, Object>>();
		JCoTable table = field.getTable();
		if (table.getNumRows() > 0) {
			table.firstRow();
			do {
				Map<String, Object> rowData = new HashMap<String, Object>();
				JCoFieldIterator fI = table.getFieldIterator();
				while (fI.hasNextField()) {
					JCoField tabField = fI.nextField();
					String fieldName = tabField.getName();
					Object fieldValue = tabField.getValue();
					if ("XSTRING".equalsIgnoreCase(tabField.getTypeAsString())) {
						String str = Codecs.Base64.encode((byte[]) fieldValue);
						StringBuilder sb = new StringBuilder();
						int num = str.length() / 76;
						int i = 0;
						for (i = 0; i < num; i++) {
							sb.append(str.substring(i * 76, (i + 1) * 76));
							sb.append("&#xA;");
						}
						sb.append(str.substring(i * 76, str.length()));
						rowData.put(fieldName, sb.toString());
					} else {
						rowData.put(fieldName, fieldValue);
					}
				}

				rows.add(rowData);
			} while (table.nextRow());
		}

		return rows;
	}

	/**
	 * Collects a structure's components into a new Map and stores it in result under the
	 * structure's name. Nested structures recurse into that Map, so the nesting of the returned
	 * Maps follows the structure's nesting. Components whose value is null are left out, unlike
	 * the top-level readers, which store nulls.
	 */
	private static void readStructure(JCoField field,
			Map<String, Object> result) {
		Map<String, Object> structureData = new HashMap<String, Object>();
		String structureName = field.getName();
		JCoFieldIterator structureFields = field.getStructure()
				.getFieldIterator();
		while (structureFields.hasNextField()) {
			JCoField nextField = structureFields.nextField();
			String name = nextField.getName();
			if (nextField.isStructure()) {
				readStructure(nextField, structureData);
				continue;
			}

			Object value = nextField.getValue();
			if (value != null) {
				if ("XSTRING".equalsIgnoreCase(nextField.getTypeAsString())) {
					String str = Codecs.Base64.encode((byte[]) value);
					StringBuilder sb = new StringBuilder();
					int num = str.length() / 76;
					int i = 0;
					for (i = 0; i < num; i++) {
						sb.append(str.substring(i * 76, (i + 1) * 76));
						sb.append("&#xA;");
					}
					sb.append(str.substring(i * 76, str.length()));
					structureData.put(name, sb.toString());
				} else {
					structureData.put(name, value);
				}
			}
		}
		result.put(structureName, structureData);
	}

}
