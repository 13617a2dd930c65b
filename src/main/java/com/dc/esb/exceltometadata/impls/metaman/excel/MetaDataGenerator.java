/*
 * Turns a pair of parsed spreadsheet structures, one for a service and one for its provider, into
 * XML metadata text and three structure definitions. createColumnMaps runs first: it classifies
 * each service/provider row pair, writes the value type into both records' columns, and fills the
 * provider-to-service maps. genMeta then appends the metadata document to a buffer.
 * MetaRecordMaker rebuilds the records, which MetaStructWriter instances render. The three getter
 * methods read those writers, so gen or genMetaData must have run before them. gen passes
 * everything to the pool; genMetaData returns it as named file entries.
 */
package com.dc.esb.exceltometadata.impls.metaman.excel;

import com.dc.esb.exceltometadata.interfaces.metaman.excel.ErrorStructException;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumn;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IColumnMap;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IMetaStructGenerator;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IRecord;
import com.dc.esb.exceltometadata.interfaces.metaman.excel.IStruct;
import com.dc.esb.exceltometadata.interfaces.metaman.metaio.IMetaPool;
import com.dc.esb.exceltometadata.interfaces.metaman.metaio.IMetaStructWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MetaDataGenerator implements IMetaStructGenerator
{
    private IMetaPool pool;	
	private IColumnMap colMap;
	/**
	 * Keyed by field name (last dotted segment), valued "type,length,precision" with ",array"
	 * appended for provider rows; the first row seen for a name wins, so service fields take
	 * precedence over provider fields.
	 */
	private HashMap removeReduplicate = new HashMap();
	/**
	 * Created once in the constructor and appended to by every genMeta call; genMetaData's local
	 * named metaData shadows it, hence this.metaData there.
	 */
	private StringBuffer metaData ;
	/**
	 * Assigned on each gen or genMetaData call; the get...MetaStruct methods read them and throw
	 * NullPointerException before the first call.
	 */
	private MetaStructWriter serviceWriter;
	private MetaStructWriter providerWriterInput;
	private MetaStructWriter providerWriterOutput;

	MetaDataGenerator(IMetaPool pool, IColumnMap colMap)
	{
		this.pool = pool;
		this.colMap = colMap;
		this.metaData = new StringBuffer();
	}
	public StringBuffer getMetaData(){
		return metaData;
	}	
	/**
	 * Provider field name mapped to the text testMetaColType produced for the paired service cell,
	 * filled in createColumnMap and shared with the writers built in gen.
	 */
	Map<String, String> providerToServiceInput = new HashMap<String,String>();
	Map<String, String> providerToServiceOutput = new HashMap<String,String>();
	public void gen(IStruct provider, IStruct service, String groupname, String in_or_out, String channel, String serviceName, String core, String SDOType)
		throws IOException
	{
		 // The maps must be filled and column types set before the record makers copy those types
		 // and the writers receive the maps.
		 createColumnMaps(provider, service);
		 genMeta(provider,service,groupname,SDOType);		
		 MetaRecordMaker serviceMaker = new MetaRecordMaker(service,colMap);
		 MetaRecordMaker providerMaker = new MetaRecordMaker(provider, colMap);
		 serviceWriter = new MetaStructWriter(pool, false, providerToServiceInput);	 
		 providerWriterInput = new MetaStructWriter(pool, true, providerToServiceInput);
		 providerWriterOutput = new MetaStructWriter(pool, true, providerToServiceOutput);
		 genServiceStruct(service, serviceWriter, serviceMaker);
		 genProviderStruct(provider, providerWriterInput, providerMaker);
		 genProviderStruct(provider, providerWriterOutput, providerMaker);
		 // Rendering happens here, after both provider writers have their structures.
		 pool.save(in_or_out, channel ,  serviceName , core , getServiceMetaStruct(SDOType ,serviceName),
				getProviderInputMetaStruct(SDOType, in_or_out), getProviderOutputMetaStruct(SDOType, in_or_out), metaData.toString());	
	}
	/**
	 * 生成metadata文件和对应的Service和Provider的元定义文件
	 */
	public ArrayList<AllMetaData> genMetaData(IStruct provider, IStruct service, String groupname, String in_or_out, String channel, String serviceName, String core, String SDOType)
	throws IOException
	{
		 // Same steps as gen, but the results are returned as file name/content pairs instead of
		 // being saved.
		 createColumnMaps(provider, service);
		 genMeta(provider,service,groupname,SDOType);		
		 MetaRecordMaker serviceMaker = new MetaRecordMaker(service,colMap);
		 MetaRecordMaker providerMaker = new MetaRecordMaker(provider, colMap);
		 serviceWriter = new MetaStructWriter(pool, false, providerToServiceInput);	 
		 providerWriterInput = new MetaStructWriter(pool, true, providerToServiceInput);
		 providerWriterOutput = new MetaStructWriter(pool, true, providerToServiceOutput);
		 genServiceStruct(service, serviceWriter, serviceMaker);
		 genProviderStruct(provider, providerWriterInput, providerMaker);
		 genProviderStruct(provider, providerWriterOutput, providerMaker);
		 ArrayList<AllMetaData> result = new ArrayList<AllMetaData>();
		 /** 记录metaData文件名，结构元定义谨慎文件名，提供方元定义文件名 */
		 String serviceMetaName = null ;
		 String providerInputMetaName = null;
		 String providerOutputMetaName = null;
		 String metaDataName = null;
		 // With serviceName "Q" and core "C", "out" gives service_Q.xml, service_Q_system_C.xml
		 // and channel_C_service_Q.xml; "in" uses channel in place of core and swaps the order of
		 // the two provider names.
		 if("out".equalsIgnoreCase(in_or_out)){
			 serviceMetaName = "service_"+serviceName+".xml";
			 providerInputMetaName  = "service_"+serviceName+"_system_"+core+".xml";
			 providerOutputMetaName = "channel_"+core+"_service_"+serviceName+".xml";
			 metaDataName = "metadata.xml";
		 }else if("in".equalsIgnoreCase(in_or_out)){
			 serviceMetaName = "service_"+serviceName+".xml";
			 providerInputMetaName = "channel_"+channel+"_service_"+serviceName+".xml";
			 providerOutputMetaName = "service_"+serviceName+"_system_"+ channel +".xml";
			 metaDataName = "metadata.xml";
		 }else{
			 // Any other value returns null, although the writers and the metadata buffer have
			 // already been filled at this point.
			 System.out.println("in or out端参数输入错误");
			 return null ;
		 }
		 /** 存放metaData的信息 */
		 AllMetaData metaData = new AllMetaData();
		 metaData.setFileName(metaDataName);
		 // The field, not the local AllMetaData declared just above.
		 metaData.setFileContent(this.metaData.toString());
		 result.add(metaData);
		 /** 存放结构元定义影响 */
		 AllMetaData serviceMetaData = new AllMetaData();
		 serviceMetaData.setFileName(serviceMetaName);
		 serviceMetaData.setFileContent(getServiceMetaStruct(SDOType ,serviceName));
		 result.add(serviceMetaData);
		 /** 存放提供方元第一步数据 */
		 AllMetaData stepOne = new AllMetaData();
		 stepOne.setFileName(providerInputMetaName);
		 stepOne.setFileContent(getProviderInputMetaStruct(SDOType, in_or_out));
		 result.add(stepOne);
		 /** 存放提供方元第二步数据数据 */
		 AllMetaData stepTwo = new AllMetaData();
		 stepTwo.setFileName(providerOutputMetaName);
		 stepTwo.setFileContent(getProviderOutputMetaStruct(SDOType, in_or_out));
		 result.add(stepTwo);
		 return result;
	}
	/**
	 * 生成结构元数据服务端
	 */
	public String getServiceMetaStruct(String SDOType ,String serviceName){
		// Delegates to the service writer built without the provider flag.
		return serviceWriter.getStruct(SDOType ,serviceName);
	}
	/**
	 * 生成元数据提供方端
	 */
	public String getProviderInputMetaStruct(String SDOType, String in_or_out){
		// The provider writer receives the service writer's inputs, so both must have been given
		// structures first.
		return providerWriterInput.getInputStruct(serviceWriter.getInputs(), SDOType, in_or_out);
	}
	public String getProviderOutputMetaStruct(String SDOType, String in_or_out){
		return providerWriterOutput.getOutputStruct(serviceWriter.getOutputs(), SDOType, in_or_out);
	}	
	private void createColumnMaps(IStruct provider, IStruct service)
	throws ErrorStructException
	{
		 // Local to one call and shared by all three sections, so a mapped service name repeated
		 // across input, output and error is rejected.
		 Map<String, String> serviceToProvider = new HashMap<String,String>();
		 createColumnMap("input", service,provider, serviceToProvider);
		 createColumnMap("output", service,provider, serviceToProvider);
		 createColumnMap("error", service,provider, serviceToProvider);
	}
	/**
	 * 函数功能：生成service和provider中关于数据类型的映射
	 */
	private void createColumnMap(String flag, IStruct service, IStruct provider, Map<String,String> serviceToProvider)
	throws ErrorStructException
	{
		// -1 marks that the node-name column index has not been looked up yet; it is found once
		// from the first row and reused, assuming all rows share one column layout.
		int colSindex = -1;
		int colPindex = -1;
		StringBuffer sbTest = new StringBuffer();
		List<IRecord> listS = new ArrayList<IRecord>();
		List<IRecord> listP = new ArrayList<IRecord>();
		if("input".equalsIgnoreCase(flag)){
			listS = service.getInput();
			listP = provider.getInput();
		}else if("output".equalsIgnoreCase(flag)){
			listS = service.getOutput();
			listP = provider.getOutput();
		}else if("error".equalsIgnoreCase(flag)){
			listS = service.getError();
			listP = provider.getError();
		}
		for (int i=0; i<listS.size(); ++i){
			IRecord rs = listS.get(i);
			// Rows are paired by position, so the provider list must have at least as many rows as
			// the service list or get throws.
			IRecord rp = listP.get(i);
			if(colSindex == -1)
			{
				String colNam = colMap.mapPropNameToColName("SYS_NODE_NAME");
				colSindex = rs.getRecordModel().indexOf(colNam);
				colPindex = rp.getRecordModel().indexOf(colNam);				
			}
			IColumn sColumn = rs.getColumn(colSindex);						
			IColumn pColumn = rp.getColumn(colPindex);
			String colNameS = sColumn.getValue();
			String colNameP = pColumn.getValue();
			// Reused buffer; cleared so each row's text stands alone.
			sbTest.setLength(0);
			// Classification is driven by the service cell only, and the same type is stored on
			// both paired columns.
			int type = testMetaColType(colNameS, sbTest);
			
			sColumn.setColumnType(type);
			pColumn.setColumnType(type);
			if("input".equalsIgnoreCase(flag)){
				// Map.put returns the previous value, so a non-null result means the provider name
				// already appeared; empty names are exempt.
				if (!"".equals(colNameP) && providerToServiceInput.put(colNameP,sbTest.toString()) != null)
				{
					throw new ErrorStructException("Duplicate input provider column name:" + colNameP);
				}
			}else if("output".equalsIgnoreCase(flag)){
				if (!"".equals(colNameP) && providerToServiceOutput.put(colNameP,sbTest.toString()) != null)
				{
					throw new ErrorStructException("Duplicate output provider column name:" + colNameP);
				}
				// A provider name used in both input and output must carry the same datatype text
				// in both rows.
				if (!"".equals(colNameP) && providerToServiceInput.containsKey(colNameP))
				{
					String colNam = colMap.mapPropNameToColName("datatype");
					int colPindex_input = rp.getRecordModel().indexOf(colNam);
	
					String outType = rp.getColumn(colPindex_input).getValue();//获得输出类型
					List<IRecord> listP_input = provider.getInput();
					IRecord rp_input = rp;
					// Looks for the input row with the same name (case-insensitive); if none
					// matches, the last input row is compared.
					for(int j = 0; j < listP_input.size(); j++){
						rp_input = listP_input.get(j);
						colNam = colMap.mapPropNameToColName("SYS_NODE_NAME");
						colPindex_input = rp_input.getRecordModel().indexOf(colNam);
						String colNameP_input = rp_input.getColumn(colPindex_input).getValue();
						if(colNameP.equalsIgnoreCase(colNameP_input))
							break;
					}
					colNam = colMap.mapPropNameToColName("datatype");
					colPindex_input = rp_input.getRecordModel().indexOf(colNam);
					String inType = rp_input.getColumn(colPindex_input).getValue(); //获取输入类型
					
					if(!inType.equalsIgnoreCase(outType))
						throw new ErrorStructException("Duplicate name and different type output provider column:" + colNameP);
				}
			}
			// Only type 3 rows (mapped columns) must have unique service names.
			if (type == 3)
			{
				if (!"".equals(colNameS) && serviceToProvider.put(colNameS,colNameP) != null)
				{
					throw new ErrorStructException("Duplicate service column name:" + colNameS);
				}
			}
		}
	}
	/**
	 * 函数功能：合成metadata文件内容 
	 */
	private void genMeta(IStruct provider, IStruct service, String groupname, String SDOType)
	throws ErrorStructException
	{
		List<IRecord> serviceInput = service.getInput();
		List<IRecord> serviceOutput = service.getOutput();
		List<IRecord> providerInput = provider.getInput();
		List<IRecord> providerOutput = provider.getOutput();
		//初始部分
		metaData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		// The body is filled from the four record lists in a fixed order, which decides which
		// definition removeReduplicate keeps for a shared name.
		metaData.append("\t<metadata>\n");
		//中间部分，通过遍历将metadata中几个部分合到一起
		genServiceMetaImpl(serviceInput,SDOType);
		genServiceMetaImpl(serviceOutput,SDOType);
		genProviderMetaImpl(providerInput,SDOType);
		genProviderMetaImpl(providerOutput,SDOType);
		//尾部
		String key = null;
		String val = null;
		// HashMap iteration order is unspecified, so element order in the output can differ from
		// the spreadsheet.
		Iterator iter = removeReduplicate.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			key = (String) entry.getKey();
			val = (String) entry.getValue();
			// Value "double,16,2" gives type double, length 16, scale 2; "string,20,null" gives
			// string with length 20.
			String type = val.split("\\,")[0].toLowerCase();
			// Arrays get no element in the metadata.
			if("array".equalsIgnoreCase(type)){
				continue;
			}
			if ("double".equalsIgnoreCase(type)){
				String length = val.split("\\,")[1];
				String scale = val.split("\\,")[2];
				metaData.append("\t\t<" + key + " type=\""+ type + "\" length=\""+ length +"\""
						+" scale=\""+ scale +"\"" +" groupname=\"" 
						+ groupname + "\"/>\n");
			}else{
				String length = val.split("\\,")[1];
				metaData.append("\t\t<" + key + " type=\"" + type + "\" length=\""
						+ length + "\"" + " group" + "name=\"" 
						+ groupname + "\"/>\n");
			}
		}
		metaData.append("\t</metadata>");
	}
	/**
	 * 函数功能：生成service部分metadata文件内容 
	 */
	private void genServiceMetaImpl(List<IRecord> source, String SDOType)
	{
		for(int i=0; i<source.size(); ++i){
			IRecord record = source.get(i);
			String columnValse = record.getColumn(0).getValue(); //提取字段行第一列
			// Skips rows whose name is empty or does not start with an ASCII letter after
			// lowercasing, e.g. blank or heading rows.
			if(!(columnValse.length()>0 && columnValse.toLowerCase().charAt(0)>='a' && 
					columnValse.toLowerCase().charAt(0)<='z'))
				continue;
			// "Body.Acct.No" is stored as "No".
			if(columnValse.contains(".")){
				String[] columnPath = columnValse.split("\\.");
				columnValse = columnPath[columnPath.length - 1];
			}		
			String columnType = record.getColumn(1).getValue(); 
			String[] typeAndLength = null;
			String type =null;
			String length = null;
			String precision = null;
			// Only the exact word array is allowed without a parenthesised size.
			if("array".equalsIgnoreCase(columnType)){
				type = columnType.toLowerCase();
			}
			else {
				// Other types need the form name(size); "string(20)" gives string and 20, and a
				// type without "(" throws ArrayIndexOutOfBoundsException.
				typeAndLength = columnType.split("\\(");
				type = typeAndLength[0];//提取字段行第二列数据类型
				// For double the size holds length and precision, "double(16,2)" giving 16 and 2;
				// a double without the comma throws.
				String numberInfo = typeAndLength[1].split("\\)")[0];
				length = null;
				precision = null;
				if("double".equalsIgnoreCase(type)){//数据类型为double，保留精度
					String[] doubleNunInfo = numberInfo.split("\\,");
					length= doubleNunInfo[0];
					precision = doubleNunInfo[1];
				}
				else
					length = numberInfo;//提取字段行第二列数据类型的长度
			}
			// Keeps only the first definition found for a name.
			if(!removeReduplicate.containsKey(columnValse)){
				removeReduplicate.put(columnValse, type + "," + length + "," + precision);//去除重复元素数据类型名作为key值，长度和提供方获取的数据类型合到一起作为value值放入HashMap
			}
		}
	}
	/**
	 * 函数功能：生成provider部分metadata文件内容 
	 */
	private void genProviderMetaImpl(List<IRecord> source, String SDOType)
	{
		for(int i=0; i<source.size(); ++i){
			IRecord record = source.get(i);
			String columnValse = record.getColumn(0).getValue(); //相对结构从字段列取值
			if(!(columnValse.length()>0 && columnValse.toLowerCase().charAt(0)>='a' && 
					columnValse.toLowerCase().charAt(0)<='z'))
				continue;
			if(columnValse.contains(".")){
				String[] columnPath = columnValse.split("\\.");
				columnValse = columnPath[columnPath.length - 1];
			}		
			// Provider rows keep type and length in columns 2 and 3, not in one type(size) cell as
			// service rows do.
			String type= record.getColumn(2).getValue();
			String lengthInfo = record.getColumn(3).getValue();
			String length = null;
			String precision = null;
			boolean array = false;
			if("double".equalsIgnoreCase(type)){
				// A double length is written as "(16,2)": the text before "(" is dropped, giving
				// length 16 and precision 2.
				length = lengthInfo.split("\\,")[0].split("\\(")[1];
				precision = lengthInfo.split("\\,")[1].split("\\)")[0];
			}
			else
				length =lengthInfo;	
			// The array flag is always false here, and appended as a fourth value that genMeta
			// ignores.
			if(!removeReduplicate.containsKey(columnValse)){
				removeReduplicate.put(columnValse, type + "," + length + "," + precision + "," + array);
			}
		}
	}
	/**
	 * 函数功能：向writer设置服务标识及输入、输出、错误结构
	 */
	private void genServiceStruct(IStruct service, IMetaStructWriter writer, MetaRecordMaker maker)
	throws ErrorStructException
	{
		String id = service.getID();
		String scene = service.getScene();
		// An id such as "S01:Query" is split into "S01" and "Query"; with no colon the second part
		// is null.
		writer.setServiceID(getOnePair(id,true), getOnePair(id,false),
					getOnePair(scene, true), getOnePair(scene, false));
		List<IRecord> input = genMetaRecords(service.getInput(), maker);
		List<IRecord> output = genMetaRecords(service.getOutput(), maker);
		List<IRecord> error = genMetaRecords(service.getError(), maker);
		writer.setStruct(input, output, error);
	}
	/**
	 * Same steps as genServiceStruct; the parameter receives the provider structure.
	 */
	private void genProviderStruct(IStruct service, IMetaStructWriter writer, MetaRecordMaker maker)
	throws ErrorStructException
	{
		String id = service.getID();
		String scene = service.getScene();
		writer.setServiceID(getOnePair(id,true), getOnePair(id,false),
					getOnePair(scene, true), getOnePair(scene, false));
		List<IRecord> input = genMetaRecords(service.getInput(), maker);
		List<IRecord> output = genMetaRecords(service.getOutput(), maker);
		List<IRecord> error = genMetaRecords(service.getError(), maker);
		writer.setStruct(input, output, error);
	}	
	/**
	 * Each record is rebuilt through the maker, so the output list matches the input in size and
	 * order.
	 */
	private List<IRecord> genMetaRecords(List<IRecord> list, MetaRecordMaker maker)
	{
		List<IRecord> ret = new ArrayList<IRecord>();
		for (int i=0; i<list.size(); ++i){
			IRecord r = list.get(i);
			ret.add(maker.makeARecord(r));
		};
		return ret;
	}
	/**
	 * 按英文或中文冒号拆分，取冒号前部分或冒号后部分（无冒号时前部分为原文，后部分为null）
	 */
	private String getOnePair(String txt, boolean bFirst)
	{
		// The ASCII colon wins; the full-width colon is looked for only when no ASCII colon
		// exists. A null text throws NullPointerException.
		int idx = txt.indexOf(':');
		if (idx == -1)
		{
			idx = txt.indexOf('：');
		}
		String ret = txt;
		if (idx != -1){
			if (bFirst){
				ret = txt.substring(0,idx);
			}else{
				ret = txt.substring(idx+1);
			}
		}else
		{
			if (bFirst)
			{
				ret = txt;
			}else
			{
				ret = null;
			}
		}
		return ret;
	}	
	/*
	 * 值类型(0.空值或不用对应元数据列、1.固定值、2.计算公式或其他字符常量（不可能是数字，否则归入3.映射列）、3.映射列)
	 * 
	 *   以下归于"符号分隔列表"的字符构成的字段名称规则：
	 *    a.'			b."			c.+			d.-			e.*
	 *    f.(			g.)			h.位		i./
	 * */
	private int testMetaColType(String colName, StringBuffer sbRet)
	{
	   // Codes: 0 empty or unused, 1 fixed value, 2 formula or constant, 3 mapped column.
	   int ret = 3 ; //返回值
	   // Text containing either Chinese marker for empty or unused gives 0 and leaves sbRet empty.
	   if (colName.indexOf("空值") == -1 && colName.indexOf("不用") == -1)
	   {
		  if (colName.startsWith("固定值"))
		  {
		    ret = 1 ;
		    // "固定值:01" appends "01"; without a colon getOnePair returns null and StringBuffer
		    // appends the text "null".
		    sbRet.append(getOnePair(colName, false)) ;
		  }else if ((colName.indexOf("'") == -1)
		      && (colName.indexOf("\"") == -1)
		      && (colName.indexOf("+") == -1)
		      && (colName.indexOf("-") == -1)
		      && (colName.indexOf("*") == -1)
		      && (colName.indexOf("(") == -1)
		      && (colName.indexOf(")") == -1)
		      && (colName.indexOf("位") == -1)
		      && (colName.indexOf("/") == -1))
		  {
			// A plain number such as "100" counts as a constant (2); any other symbol-free text,
			// including the empty string, is a mapped name (3).
			try
			{
				Double.parseDouble(colName);
				ret = 2;
			}catch (NumberFormatException e)
			{
				ret = 3;
			}
		    sbRet.append(colName);
		  }else
		  {
		    // Any listed symbol makes the text a formula or constant, so "-5" also lands here.
		    ret = 2 ;
		    sbRet.append(colName);		  		  
		  }
	   }else
	   {
		  ret = 0 ;
		  	
	   }
	   
	    
	    return ret ; 
	}
}
