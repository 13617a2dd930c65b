/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLParser {

	private static final Pattern PARAM = Pattern.compile("#(\\w+)#");

	/** Every #name# becomes a ? marker, in order. */
	public SQLText parseSQLStatic(String sql, Map paramTypeMap) {
		return parse(sql, null, paramTypeMap);
	}

	/** As parseSQLStatic; a #name# that the record does not hold is bound as null. */
	public SQLText parseSQLDynamic(String sql, DBRecord record, Map paramTypeMap) {
		return parse(sql, record, paramTypeMap);
	}

	private SQLText parse(String sql, DBRecord record, Map paramTypeMap) {
		List<String> fields = new ArrayList<String>();
		Matcher m = PARAM.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			fields.add(m.group(1));
			m.appendReplacement(out, "?");
		}
		m.appendTail(out);
		int[] types = new int[fields.size()];
		for (int i = 0; i < types.length; i++) {
			Object t = paramTypeMap == null ? null : paramTypeMap.get(fields.get(i));
			types[i] = t instanceof Integer ? (Integer) t : Types.VARCHAR;
		}
		return new SQLText(out.toString(), fields.toArray(new String[fields.size()]), types);
	}
}
