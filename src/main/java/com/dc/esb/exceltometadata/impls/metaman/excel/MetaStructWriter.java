/*
 * Builds XML structure text for a service by appending to one shared StringBuffer, reading IRecord
 * rows whose columns are found by header names such as SYS_NODE_NAME, datatype and length.
 * setStruct must supply the input, output and error lists before any generator runs, since each
 * generator calls size() on them. getStruct writes a request/response/error layout through
 * createServiceRecords or, for the "cd" type, createCDServiceRecords. getInputStruct and
 * getOutputStruct wrap createRecords, which pairs each row with the row at the same index in a
 * second list and lets createRecord add a type conversion expression when the two data types
 * differ. When bProvider is false, rows of column type 3 are registered in the IMetaPool and rows
 * of types 0 to 2 are skipped.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.ErrorStructException;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumn;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;
import com.dc.esb.exceltometadata.interfaces.metaman.metaio.IMetaPool;
import com.dc.esb.exceltometadata.interfaces.metaman.metaio.IMetaStructWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MetaStructWriter implements IMetaStructWriter{
	private IMetaPool pool;
	/**
	 * Selects between the two column-type switches used for each row: true writes sdoheader,
	 * expression or metadataid attributes, false skips types 0 to 2 and registers type 3 rows in
	 * pool.
	 */
	private boolean bProvider = false;
	/**
	 * Looked up by a row's SYS_NODE_NAME value; createRecords uses the result as the metadata id,
	 * and array children read it even when bProvider is false.
	 */
	Map<String, String> providerToService;
	private String id;
	private String idDesc;
	private String scene;
	private String sceneDesc;
	private List<IRecord> inputs;
	private List<IRecord> outputs;
	private List<IRecord> errors;
	/**
	 * Output buffer shared by every generator; getInputStruct and getOutputStruct replace it,
	 * while getStruct reuses whatever is already there.
	 */
	private StringBuffer struct;

	MetaStructWriter(IMetaPool pool, boolean bProvider, Map<String, String> providerToService) {
		this.pool = pool;
		this.bProvider = bProvider;
		this.providerToService = providerToService;
	}

	public List<IRecord> getInputs() {
		return inputs;
	}

	public void setInputs(List<IRecord> inputs) {
		this.inputs = inputs;
	}

	public List<IRecord> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<IRecord> outputs) {
		this.outputs = outputs;
	}

	/**
	 * The first call builds the document and later calls return the buffer unchanged. Because the
	 * buffer is shared, an earlier getInputStruct or getOutputStruct call leaves it non-null, so
	 * getStruct then returns that text instead of building its own. The root element is named
	 * after serviceName, and SDOType "cd" (any case) selects the layout with service and body
	 * wrappers.
	 */
	@Override
	public String getStruct(String SDOType, String serviceName) {
//		若多次使用不会重新生成
		if (struct != null)
			return struct.toString();
		struct = new StringBuffer();
		struct.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if(idDesc != null){
			struct.append("\t<" + serviceName + ">\n");	
		}else{
			struct.append("\t<" + serviceName + ">\n");			
		}
//		处理cd类型服务
		if("cd".equalsIgnoreCase(SDOType)){
			int arrayIndex = 0;
			// Empty lists add nothing, so a service with no outputs has no response element; the
			// fixed error element with its errormsg field is appended in every cd case.
			createCDServiceRecords(2, "request", inputs);
	        createCDServiceRecords(2, "response", outputs);
	        struct.append("\t\t<error>\n"
	        		+ "\t\t\t<BODY>\n"
	        		+ "\t\t\t\t<errormsg metadataid=\"errormsg\" type=\"string\" store-mode=\"gbkstring\" length=\"5\"/>\n"
	        		+ "\t\t\t</BODY>\n"
	        		+ "\t\t</error>\n");
		}else{			
			// createServiceRecords writes only field names and attributes, with no type or length;
			// a null list throws from its size() call.
			createServiceRecords(2, "request", inputs);
			createServiceRecords(2, "response", outputs);
			createServiceRecords(2, "error", errors);
			struct.append("\t\t<error>\n\t\t\t<errormsg metadataid=\"errormsg\"/>\n\t\t</error>\n");
		}

		// Closes the root with the same serviceName used to open it.
		struct.append("\t</" + serviceName + ">\n");
		return struct.toString();
	}

	/**
	 * Rebuilds the buffer on every call and passes the stored inputs as the row list and
	 * serviceInput as the paired list, so serviceInput needs an entry at every index of inputs.
	 * The flag "input" together with in_or_out decides which element gets the conversion
	 * expression in createRecord.
	 */
	@Override
	public String getInputStruct(List<IRecord> serviceInput, String SDOType, String in_or_out) {
		struct = new StringBuffer();
		struct.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		String flag = "input";
//		处理cd类型服务
		if("cd".equalsIgnoreCase(SDOType)){
			// The rows sit directly under body, because createRecords writes no fixmap wrapper
			// when SDOType is cd.
			struct.append("\t<service>\n");
			struct.append("\t\t<body>\n");
			createRecords(3, "fixmap", inputs,serviceInput,flag,in_or_out,SDOType);
			struct.append("\t\t</body>\n");
			struct.append("\t</service>\n");
		}else{
			// createRecords adds a fixmap element at three tabs inside this FIX message, whose
			// length attribute is the sum of the row lengths.
			struct.append("\t<fixmessage xmlns=\"http://com/dc/esb/databinding/fixmsg/fixmessage\" package_type=\"FIX\">\n");
			struct.append("\t\t<header version=\"1.0\" protocol=\"szpafix\" variable_flag=\"0\" store-mode=\"gbkstring\" required=\"false\"/>\n");
			createRecords(3, "fixmap", inputs,serviceInput,flag,in_or_out,SDOType);
			struct.append("\t</fixmessage>\n");
		}


		return struct.toString();
	}
	/**
	 * Same pairing as getInputStruct but with the stored outputs, serviceOutput and the flag
	 * "output". The wrapper carries a switchfield on ret_code so the reply is read as the normal
	 * or abnormal branch; the cd variant uses codes 1 and 2, the FIX variant 000 and 999.
	 */
	@Override
	public String getOutputStruct(List<IRecord> serviceOutput, String SDOType, String in_or_out) {
		struct = new StringBuffer();
		String flag = "output";
		struct.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
//		处理cd类型服务
		if("cd".equalsIgnoreCase(SDOType)){
			struct.append("<xmlmessage  package_type=\"XML\" switchfield=\"ret_code\" switchmode=\"1:normal;2:abnormal\">\n");
			struct.append("<normal>\n");
			struct.append("\t<service>\n");
			struct.append("\t\t<body>\n");
			createRecords(3, "fixmap", outputs,serviceOutput,flag,in_or_out,SDOType);
			struct.append("\t\t</body>\n");
			struct.append("\t</service>\n");
			struct.append("</normal>\n");
			// The abnormal branch is fixed text holding only an errorcode field and does not
			// depend on the records.
			struct.append("<abnormal>\n\t<SYS_HEAD>\n\t\t<errorcode metadataid=\"errormsg\" type=\"string\" store-mode=\"gbkstring\" length=\"5\"/>\n\t</SYS_HEAD>\n</abnormal>\n");
			struct.append("</xmlmessage>");
		}else{			
			struct.append("\t<fixmessage xmlns=\"http://com/dc/esb/databinding/fixmsg/fixmessage\" package_type=\"FIX\" switchfield=\"ret_code\" switchmode=\"000:normal;999:abnormal\">\n");
			struct.append("\t\t<header version=\"1.0\" protocol=\"szpafix\" variable_flag=\"0\" store-mode=\"gbkstring\" required=\"false\"/>\n");
			struct.append("\t\t\t<normal>\n");
			// Depth 4 rather than 3 keeps the fixmap element one level inside normal.
			createRecords(4, "fixmap", outputs,serviceOutput,flag,in_or_out,SDOType);
			struct.append("\t\t\t</normal>\n");
			struct.append("\t\t\t<abnormal>\n"
					+ "\t\t\t\t<errormsg metadataid=\"errormsg\" bevirtual=\"true\" pattern=\"split\" pattern_algorithmic_impl=\"com.dc.governance.metadata.impls.pattern.FixPackerCombinationOperation\">\n"
					+ "\t\t\t\t\t<errorcode bevirtual=\"true\" beginposition=\"0\" endposition=\"2\" metadataid=\"errorcode\" length=\"5\" variable_flag=\"0\" store-mode=\"gbkstring\" required=\"false\"/>\n"
					+ "\t\t\t\t</errormsg>\n"
					+ "\t\t\t</abnormal>\n");
			struct.append("\t</fixmessage>\n");
		}

		return struct.toString();
	}
	@Override
	public void setServiceID(String id, String idDesc, String scene,
			String sceneDesc) {
		this.id = id;
		this.idDesc = idDesc;
		this.scene = scene;
		this.sceneDesc = sceneDesc;
	}

	/**
	 * Must be called before any generator, since each reads these lists without a null check; the
	 * lists are kept by reference.
	 */
	@Override
	public void setStruct(List<IRecord> inputs, List<IRecord> outputs,
			List<IRecord> errors) {
		this.inputs = inputs;
		this.outputs = outputs;
		this.errors = errors;
	}

	/**
	 * Writes one element per row of records, pairing row i with serviceDatas.get(i) for
	 * createRecord, so both lists must be aligned index by index. An array row opens an array
	 * element and absorbs the following rows whose name starts with its own name; skipped rows and
	 * rows with an empty name produce nothing. An empty records list writes nothing, not even the
	 * fixmap wrapper.
	 */
	private void createRecords(int deep, String tagName,
			List<IRecord> records,List<IRecord> serviceDatas,String flag,String in_or_out,String SDOType) {
		if (records.size() == 0)
			return;
		if(!"cd".equalsIgnoreCase(SDOType)){
			//cd服务取消指定的长度
			int totalLength = 0;
			// The sum covers every row, including array rows and rows the switch below later
			// skips; for example lengths "8", "" and a double row with "(12" give 8 + 0 + 12 = 20.
			// Any other non-numeric length makes parseInt throw.
			for(int i = 0;i < records.size();i++){
				IRecord r = records.get(i);
                List<String> rModel = r.getRecordModel();
                int nameIndex = rModel.indexOf("length");
				int typeIndex = rModel.indexOf("datatype");
				String type = r.getColumn(typeIndex).getValue();
				String length = r.getColumn(nameIndex).getValue();
				// A double row's length must contain '(' or index [1] throws; the digits before
				// any comma are kept, so "(12,2)" becomes 12.
				if("double".equalsIgnoreCase(type)){
					length = length.split("\\,")[0].split("\\(")[1];
				}
				if(!"".equalsIgnoreCase(length))
					totalLength += Integer.parseInt(length);
			}
	        struct.append(getDeepTab(deep) + "<" + tagName + " disc=\"String\" length=\"" + totalLength + "\">\n");
		}
	        
		for (int i = 0; i < records.size(); ++i) {
			IRecord r = records.get(i);

			List<String> rModel = r.getRecordModel();

			int nameIndex = rModel.indexOf("SYS_NODE_NAME");
			IColumn nodeCol = r.getColumn(nameIndex);
			String fieldName = nodeCol.getValue();
			String metaName = fieldName;
			int typeIndex = rModel.indexOf("datatype");

			// sName stays null when bProvider is false, so the dotted-name trimming below applies
			// only to non-array rows when bProvider is true.
			String sName = null;
            // Column type 0 marks an SDO header, 1 and 2 use the field name as an expression, and
            // 3 uses the mapped service name as metadata id; other types keep the bare field name.
            if (bProvider) {
                sName = providerToService.get(fieldName);
                switch (nodeCol.getColumnType()) {
                    case 0:
                        metaName = "sdoheader=\"true\"";
                        break;
                    case 1:
                    case 2:
                        metaName = "expression=\"" + fieldName + "\"";
                        break;
                    case 3:
                    	metaName = "metadataid=\"" + sName + "\"";
                        break;
                    default:
                        break;
                }
            } else {
                // Rows of types 0 to 2 are dropped entirely, and a type 3 row is appended to the
                // pool only when hasMeta reports its name absent.
                switch (nodeCol.getColumnType()) {
                    case 0:
                    case 1:
                    case 2:
                        continue;
                    case 3:
                        if (!pool.hasMeta(fieldName)) {
                            pool.appendMeta(r);
                        }
                        metaName = " metadataid=\"" + fieldName + "\"";
                        break;
                    default:
                        break;
                }
            }
            // Tells createRecord to add an array attribute instead of the arraymappingindex check.
            boolean arrayToArray = false;
            if (!"".equals(r.getColumn(nameIndex).getValue())) {
                if ("array".equalsIgnoreCase(r.getColumn(typeIndex)
                        .getValue())) {
                    arrayToArray = true;
                    String arrayName = r.getColumn(nameIndex).getValue();
                    struct.append(getDeepTab(deep + 1) + "<array size=\"1\" name=\""
                            + arrayName + "\">\n");
            		List<String> arrayContent = new ArrayList<String>();
                    int j;
                    //后续以数组名为前缀的字段都属于该数组
            		for(j = i+1;j < records.size();j++){
                        // The scan reuses r, rModel, nameIndex and nodeCol for each child and
                        // stops at the first row whose text before the first dot differs, ignoring
                        // case, from the array's name: after "acct" it accepts "acct.no" and
                        // "acct.bal" and stops at "name".
                        r = records.get(j);
                        rModel = r.getRecordModel();
                        nameIndex = rModel.indexOf("SYS_NODE_NAME");
                        nodeCol = r.getColumn(nameIndex);
                        String childFieldName = nodeCol.getValue();
                        String prefix = childFieldName.split("\\.")[0];

						if(!fieldName.equalsIgnoreCase(prefix))
                        	break;
                        
        				// Children take their metadata id from providerToService whatever
        				// bProvider is, so each child name must be a key of the map; a null sName
        				// makes the contains call throw.
        				sName = providerToService.get(childFieldName);            	
                        metaName = "metadataid=\""
        						+ sName + "\"";	
        				// Only the last dotted segment becomes the id, e.g. a mapped name
        				// "b.acct.no" gives metadataid="no".
        				if(sName.contains(".")){
        					String[] serviceNamePath = sName.split("\\.");
        	                metaName = "metadataid=\""
        							+serviceNamePath[serviceNamePath.length-1] + "\"";
        				}
        			    // The paired service row is taken at the child's own index j, keeping the
        			    // two lists aligned.
        			    IRecord record = serviceDatas.get(j);
                        // Children are indented at deep+3, two levels deeper than the array
                        // element at deep+1.
                        createRecord(deep+3, r, nameIndex, rModel, metaName, sName, record,flag,in_or_out,SDOType,arrayToArray);
        			}
                    struct.append(getDeepTab(deep + 1) + "</array>\n");
    			    // Setting i to the last consumed index lets the loop's ++i resume after the
    			    // array: with children at 1 and 2 and j stopping at 3, i becomes 2 and the
    			    // next pass reads row 3.
    			    i = j-1;
                } else { 
	    		    IRecord record = serviceDatas.get(i);
					// Only a dotted mapped name replaces metaName; otherwise the attribute from
					// the switch above is kept.
					if(sName != null && sName.contains(".")){
						String[] serviceNamePath = sName.split("\\.");
		                metaName = "metadataid=\""
								+serviceNamePath[serviceNamePath.length-1] + "\"";
					}
	            	createRecord(deep+3, r, nameIndex, rModel, metaName, sName, record,flag,in_or_out,SDOType,arrayToArray);
                }
            }
		}
		if(!"cd".equalsIgnoreCase(SDOType)){
			struct.append(getDeepTab(deep) + "</" + tagName + ">\n");
		}
	}

	/**
	 * Unlike createRecords, this reads no type, length or paired row, and when bProvider is true a
	 * type 3 row uses its own field name as metadata id instead of the providerToService value.
	 */
	private void createServiceRecords(int deep, String tagName,
			List<IRecord> records) {
		if (records.size() == 0)
			return;
		struct.append(getDeepTab(deep) + "<" + tagName + ">\n");
		for (int i = 0; i < records.size(); ++i) {
			IRecord r = records.get(i);

			List<String> rModel = r.getRecordModel();

			int nameIndex = rModel.indexOf("SYS_NODE_NAME");
			IColumn nodeCol = r.getColumn(nameIndex);
			String fieldName = nodeCol.getValue();
			String metaName = fieldName;

            if (bProvider) {
                switch (nodeCol.getColumnType()) {
                    case 0:
                        metaName = "sdoheader=\"true\"";
                        break;
                    case 1:
                    case 2:
                        metaName = "expression=\"" + fieldName + "\"";
                        break;
                    case 3:
                        metaName = "metadataid=\"" + fieldName + "\"";
                        break;
                    default:
                        break;
                }
            } else {
                switch (nodeCol.getColumnType()) {
                    case 0:
                    case 1:
                    case 2:
                        continue;
                    case 3:
                        if (!pool.hasMeta(fieldName)) {
                            pool.appendMeta(r);
                        }
                        metaName = " metadataid=\"" + fieldName + "\"";
                        break;
                    default:
                        break;
                }
            }

			// The empty-name check comes after the switch, so it does not stop the pool
			// registration above.
			if (!"".equals(r.getColumn(nameIndex).getValue())) {
				createServiceRecord(deep + 3, r, nameIndex, rModel, metaName);
			}

		}
		struct.append(getDeepTab(deep) + "</" + tagName + ">\n");
	}
	
	//处理cd服务，数组型字段和非数组型字段要分开处理
	private void createCDServiceRecords(int deep, String tagName,
			List<IRecord> records) {
		// Wraps rows in tagName, service and body elements and writes each as a self-closing
		// element with lowercased type, length and store-mode; an empty list writes none of the
		// wrappers.
		if (records.size() == 0)
			return;
		struct.append(getDeepTab(deep) + "<" + tagName + ">\n");
		struct.append(getDeepTab(deep+1) + "<service>\n");
		struct.append(getDeepTab(deep+2) + "<body>\n");
		for(int i = 0;i < records.size();i++){
			IRecord r = records.get(i);
			List<String> rModel = r.getRecordModel();
			
			int nameIndex = rModel.indexOf("SYS_NODE_NAME");
			IColumn nodeCol = r.getColumn(nameIndex);
			String fieldName = nodeCol.getValue();
			
			int typeIndex = rModel.indexOf("datatype");
			IColumn typeCol = r.getColumn(typeIndex);
			String type = typeCol.getValue();

			String arrayName = null;
			String metaName = fieldName;
			// An array row consumes the following rows whose text before the first dot matches its
			// name; these children bypass the bProvider switch and the pool, e.g. "acct.no" of
			// type "STRING" and length "10" becomes <no metadataid="no" array="acct" type="string"
			// length="10" store-mode="gbkstring"/>.
			if("array".equalsIgnoreCase(type)){
				ArrayList<String> arrayContent = new ArrayList<String>();
				int j;
				for(j = i+1;j < records.size();j++){
					r = records.get(j);
					rModel = r.getRecordModel();
					
					nameIndex = rModel.indexOf("SYS_NODE_NAME");
					nodeCol = r.getColumn(nameIndex);
					String childFieldName = nodeCol.getValue();
					String prefix = childFieldName.split("\\.")[0];
					
					typeIndex = rModel.indexOf("datatype");
					typeCol = r.getColumn(typeIndex);
					type = typeCol.getValue().toLowerCase();
					
					int lengthIndex = rModel.indexOf("length");
					IColumn lengthCol = r.getColumn(lengthIndex);
					String length = lengthCol.getValue();
					if(!fieldName.equalsIgnoreCase(prefix))
                    	break;
					// Takes the child's spelling of the prefix, which can differ in case from the
					// array row's name because the match ignores case.
					arrayName = prefix;
					String[] childFieldPath = childFieldName.split("\\.");
					String childname = childFieldPath[childFieldPath.length-1];
					String childMeta = "<"
							+ childname + " metadataid=\""
							+ childname
							+ "\" array=\"" + arrayName + "\" type=\"" + type
							+ "\" length=\"" + length + "\" store-mode=\"gbkstring\"/>\n";
					arrayContent.add(childMeta);
				}
				// i moves to the last child so the for loop's i++ continues at the first row
				// outside the array; the children were collected first and are written after the
				// array's opening tag.
				i = j-1;
				struct.append(getDeepTab(deep+3) + "<array size=\"1\" name=\""
						+ arrayName + "\">\n");
				for(int k = 0;k < arrayContent.size();k++){
					struct.append(getDeepTab(deep+4) + arrayContent.get(k));
				}
				struct.append(getDeepTab(deep+3) + "</array>\n");				
			}else{
				// Non-array rows go through the same column-type switch as createServiceRecords,
				// including the pool registration when bProvider is false.
				if (bProvider) {
	                switch (nodeCol.getColumnType()) {
	                    case 0:
	                        metaName = "sdoheader=\"true\"";
	                        break;
	                    case 1:
	                    case 2:
	                        metaName = "expression=\"" + fieldName + "\"";
	                        break;
	                    case 3:
	                        metaName = "metadataid=\"" + fieldName + "\"";
	                        break;
	                    default:
	                        break;
	                }
	            } else {
	                switch (nodeCol.getColumnType()) {
	                    case 0:
	                    case 1:
	                    case 2:
	                        continue;
	                    case 3:
	                        if (!pool.hasMeta(fieldName)) {
	                            pool.appendMeta(r);
	                        }
	                        metaName = " metadataid=\"" + fieldName + "\"";
	                        break;
	                    default:
	                        break;
	                }
	            }
				
				// Unlike array children, the element keeps the full SYS_NODE_NAME value as its tag
				// name.
				if (!"".equals(r.getColumn(nameIndex).getValue())) {
					int lengthIndex = rModel.indexOf("length");
					nodeCol = r.getColumn(lengthIndex);
					String length = nodeCol.getValue();
					struct.append(getDeepTab(deep+3) + "<"
							+ r.getColumn(nameIndex).getValue() + " " + metaName
							+ " type=\"" + type.toLowerCase() + "\""
							+ " store-mode=\"gbkstring\" length=\"" + length + "\"/>\n");
				}
			}
		}
		struct.append(getDeepTab(deep+2) + "</body>\n");
		struct.append(getDeepTab(deep+1) + "</service>\n");
		struct.append(getDeepTab(deep) + "</" + tagName + ">\n");
	}

	//正常的处理方式
	private void createRecord(int deep, IRecord r, int nameIndex,
			List<String> rModel, String metaName, String sName, IRecord record,String flag,String in_or_out,String SDOType,boolean arrayToArray){
		// Writes one field element for row r against its paired service row, reading fixed column
		// positions: 0 the meta-side name, 2 the data type, 3 the length, 4 the required flag and
		// 5 the scale, with attribute names taken from rModel at positions 3, 4 and 5. Matching
		// types close the element with metaName; otherwise a conversion expression and a virtual
		// companion element are added.
		String sTab = getDeepTab(deep);		
		String colName = r.getColumn(nameIndex).getValue();
		// The tag is the last dotted segment, e.g. "acct.no" opens <no.
		if(colName.contains(".")){
			String[] colNamePath = colName.split("\\.");
			colName = colNamePath[colNamePath.length-1];
		}
//		输入输出节点名
		struct.append(sTab + "<" + colName);
//		字段精度、字段长度、是否必输、字段类型
		String typeValue = r.getColumn(2).getValue();
		// Only double rows carry the scale attribute, cut before ')', so "2)" becomes 2.
		if("double".equalsIgnoreCase(typeValue)){
			String scaleName = rModel.get(5);
			String scaleValue = r.getColumn(5).getValue();
			scaleValue = scaleValue.split("\\)")[0];
			struct.append(" " + scaleName + "=\"" + scaleValue + "\"");
		}
		// The length keeps the text before any comma and drops a leading '(', so "(12" and "(12,2"
		// both give 12 while "8" stays 8.
		String lengthName = rModel.get(3);
		String lengthValue = r.getColumn(3).getValue().split("\\,")[0];
		if(lengthValue.startsWith("(")){
			lengthValue = lengthValue.split("\\(")[1];
		}
		struct.append(" " + lengthName + "=\"" + lengthValue + "\"");
		
		String requiredName = rModel.get(4);
		String requiredValue = r.getColumn(4).getValue();
		struct.append(" " + requiredName + "=\"" + requiredValue + "\"");
		
		struct.append(" variable_flag=\"0\" store-mode=\"gbkstring\""
				+ " type=\"" + typeValue.toLowerCase() + "\"");
		// Inside an array the element names its array by the text before the first dot; outside
		// one, only cd rows with a dotted mapped name get arraymappingindex="0".
		if(!arrayToArray){
			//判断是不是对象里的对象,只有cd服务才这样处理
			if(sName != null && sName.contains(".") && "cd".equalsIgnoreCase(SDOType)){
				struct.append(" arraymappingindex=\"0\"");				
			}
		}else{
			struct.append(" array=\"" + r.getColumn(nameIndex).getValue().split("\\.")[0] + "\"");		
		}
		String dataType = r.getColumn(2).getValue();
		// The service type is the paired row's column 1 up to the first '(', so "double(12,2)"
		// gives double, compared with the meta type ignoring case.
		String columnType = record.getColumn(1).getValue();
		String[] typeAndLength = columnType.split("\\(");
		String serviceType = typeAndLength[0];
		if(dataType.equalsIgnoreCase(serviceType)){
			if (metaName != null) {
				struct.append(" " + metaName + "/>\n");
			}
		}else{
			// On a type mismatch the attribute is rebuilt from the meta-side name and metaDataId
			// from the service-side name, each cut to its last dotted segment: "a.amt" and
			// "b.amount" give metadataid="amt" and amount.
			String providerName = r.getColumn(0).getValue();
			String providerMetadata = providerName;
			if(providerName.contains(".")){
				String[] providerNamePath = providerName.split("\\.");
				providerMetadata = providerNamePath[providerNamePath.length-1];
			}
			metaName = "metadataid=\""
					+ providerMetadata + "\"";
			String serviceName = record.getColumn(0).getValue();
			String metaDataId = serviceName;
			if(serviceName.contains(".")){
				String[] serviceNamePath = serviceName.split("\\.");
				metaDataId = serviceNamePath[serviceNamePath.length-1];	
			}
			// The four in_or_out and flag pairs form two mirrored shapes: out+input and in+output
			// put the expression on this element, reading in.<service id>, then add a plain
			// virtual service element; out+output and in+input close this element and put the
			// expression on a virtual service element reading the meta-side name.
			if("out".equalsIgnoreCase(in_or_out)){
				if("input".equals(flag)){
					struct.append(" " + metaName + "");
//					处理input的转换逻辑 str/int
					if("int".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2int(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("int只能转成int或者string");
							// The exception is thrown and caught on the spot, so an unsupported
							// pair only prints a message and a stack trace, and generation carries
							// on with no expression for this element.
							try {
								throw new ErrorStructException("int只能转成int或者string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("string".equalsIgnoreCase(dataType)){
						if("int".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"int2str(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else if("double".equalsIgnoreCase(serviceType)){
							// dbl2str takes the service row's length after '(' and scale before
							// ')', so columns "(12" and "2)" give dbl2str(in.amount,12,2).
							String serviceLength = record.getColumn(3).getValue();
							String length = serviceLength.split("\\(")[1];
							String scale = record.getColumn(5).getValue().split("\\)")[0];
							String expression = " expression=\"dbl2str(in." + metaDataId + "," + length + "," + scale + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("string只能转成int,double,string");
							try {
								throw new ErrorStructException("string只能转成int,double,string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("double".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2dbl(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("double只能转成double或者string");
							try {
								throw new ErrorStructException("double只能转成double或者string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else{
						System.out.println("只支持int,double,string");
						try {
							throw new ErrorStructException("只支持int,double,string");
						} catch (ErrorStructException e) {
							e.printStackTrace();
						}						
					}
					// The virtual service element is appended whether or not a conversion was
					// found.
					struct.append(sTab + "<" + metaDataId + " metadataid=\"" + metaDataId
							+ "\" bevirtual=\"true\"/>\n");
				}else if("output".equals(flag)){
					struct.append(" " + metaName + "/>\n");
					// Here the virtual element carries the expression, reading the meta-side name
					// from column 0 without trimming dotted segments.
					struct.append(sTab + "<" + metaDataId + " metadataid=\"" + metaDataId + "\" bevirtual=\"true\"");
					metaDataId = r.getColumn(0).getValue();
					// The direction is reversed: meta int into service string uses int2str, meta
					// string into int or double uses str2int or str2dbl, and meta double into
					// string uses dbl2str.
					if("int".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"int2str(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("int只能从int或者string转来");
							try {
								throw new ErrorStructException("int只能从int或者string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("string".equalsIgnoreCase(dataType)){
						if("int".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2int(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else if("double".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2dbl(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("string只能从int,double,string转来");
							try {
								throw new ErrorStructException("string只能从int,double,string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("double".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							// In this direction length and scale come from the meta-side row r,
							// not the paired service row.
							String serviceLength = r.getColumn(3).getValue();
							String length = serviceLength.split("\\(")[1];
							String scale = r.getColumn(5).getValue().split("\\)")[0];
							String expression = " expression=\"dbl2str(in." + metaDataId + "," + length + "," + scale + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("double只能从double或者string转来");
							try {
								throw new ErrorStructException("double只能从double或者string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else{
						System.out.println("只支持int,double,string");
						try {
							throw new ErrorStructException("只支持int,double,string");
						} catch (ErrorStructException e) {
							e.printStackTrace();
						}						
					}
				}else{
					// Any flag other than "input" or "output" only prints and traces an error and
					// writes nothing more for this field.
					System.out.println("flag值错误");
					try {
						throw new ErrorStructException("flag值错误");
					} catch (ErrorStructException e) {
						e.printStackTrace();
					}
				}
			}else if("in".equalsIgnoreCase(in_or_out)){
				// Mirrors out+output: the meta element closes with metaName and the virtual
				// service element gets the expression built from the meta-side name.
				if("input".equals(flag)){
					struct.append(" " + metaName + "/>\n");
					struct.append(sTab + "<" + metaDataId + " metadataid=\"" + metaDataId + "\" bevirtual=\"true\"");
					metaDataId = r.getColumn(0).getValue();
					if("int".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"int2str(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("int只能从int或者string转来");
							try {
								throw new ErrorStructException("int只能从int或者string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("string".equalsIgnoreCase(dataType)){
						if("int".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2int(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else if("double".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2dbl(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("string只能从int,double,string转来");
							try {
								throw new ErrorStructException("string只能从int,double,string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("double".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String serviceLength = r.getColumn(3).getValue();
							String length = serviceLength.split("\\(")[1];
							String scale = r.getColumn(5).getValue().split("\\)")[0];
							String expression = " expression=\"dbl2str(in." + metaDataId + "," + length + "," + scale + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("double只能从double或者string转来");
							try {
								throw new ErrorStructException("double只能从double或者string转来");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else{
						System.out.println("只支持int,double,string");
						try {
							throw new ErrorStructException("只支持int,double,string");
						} catch (ErrorStructException e) {
							e.printStackTrace();
						}						
					}
				}else if("output".equals(flag)){
					//处理out的转换逻辑 str/int
					struct.append(" " + metaName + "");
					// Mirrors out+input, so the same conversion names are chosen for each type
					// pair.
					if("int".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2int(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("int只能转成int或者string");
							try {
								throw new ErrorStructException("int只能转成int或者string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("string".equalsIgnoreCase(dataType)){
						if("int".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"int2str(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else if("double".equalsIgnoreCase(serviceType)){
							String serviceLength = record.getColumn(3).getValue();
							String length = serviceLength.split("\\(")[1];
							String scale = record.getColumn(5).getValue().split("\\)")[0];
							String expression = " expression=\"dbl2str(in." + metaDataId + "," + length + "," + scale + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("string只能转成int,double,string");
							try {
								throw new ErrorStructException("string只能转成int,double,string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else if("double".equalsIgnoreCase(dataType)){
						if("string".equalsIgnoreCase(serviceType)){
							String expression = " expression=\"str2dbl(in." + metaDataId + ")\"/>\n";
							struct.append(expression);
						}else{
							System.out.println("double只能转成double或者string");
							try {
								throw new ErrorStructException("double只能转成double或者string");
							} catch (ErrorStructException e) {
								e.printStackTrace();
							}
						}
					}else{
						System.out.println("只支持int,double,string");
						try {
							throw new ErrorStructException("只支持int,double,string");
						} catch (ErrorStructException e) {
							e.printStackTrace();
						}						
					}
					// Unlike out+input, the virtual element here uses the service row's full
					// column 0 value, dots included.
					metaDataId = record.getColumn(0).getValue();
					struct.append(sTab + "<" + metaDataId + " metadataid=\"" + metaDataId + "\" bevirtual=\"true\"/>\n");
				}else{
					System.out.println("flag值错误");
					try {
						throw new ErrorStructException("flag值错误");
					} catch (ErrorStructException e) {
						e.printStackTrace();
					}
				}
			}else{
				// An in_or_out other than "in" or "out" in any case also only prints and traces an
				// error.
				System.out.println("in_or_out输入错误");
				try {
					throw new ErrorStructException("in_or_out输入错误");
				} catch (ErrorStructException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * Emits a self-closing element at the given depth, adding the attribute text after a space
	 * when present; createServiceRecords is its caller and supplies no type or length.
	 */
	private void createServiceRecord(int deep, IRecord r, int nameIndex,
			List<String> rModel, String metaName) {
		String sTab = getDeepTab(deep);
		String colName = r.getColumn(nameIndex).getValue();
		struct.append(sTab + "<" + colName);
		if (metaName != null) {
			struct.append(" " + metaName);
		}
		struct.append("/>\n");
	}

	/**
	 * Builds the indent by concatenating one tab per level; zero or a negative depth gives an
	 * empty string.
	 */
	private String getDeepTab(int deep) {
		String ret = "";
		for (int i = 0; i < deep; i++) {
			ret = ret + "\t";
		}
		return ret;
	}
}
