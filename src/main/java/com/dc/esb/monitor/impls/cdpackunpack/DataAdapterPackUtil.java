/*
 * Converts data adapter beans to and from CompositeData trees for transport. packDataAdapter(bean)
 * builds one adapter struct with name, type, contents, journal classify and project id fields,
 * plus an adapterParam array filled from three sources. The list overload wraps these structs in
 * an AdapterList array, and getRequestBody turns that into bytes with NewConvertUtil.
 * unpackDataAdapter reads AdapterList back into beans, restoring name, type, contents, journal
 * classify and every adapterParam entry as a Param.
 */
package com.dc.esb.monitor.impls.cdpackunpack;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DataAdapterPackUtil {
	public CompositeData packDataAdapter(DataAdapterBean bean){
		CompositeData adapter = new CompositeData();
		Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field type = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		Field contents = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		name.setValue(bean.getDataAdapterID());
		type.setValue(bean.getAdapterType());
		String contentStr = bean.getDataAdapterContents();
		contents.setValue(contentStr);
		adapter.addField("adaptername", name);
		adapter.addField("adaptertype", type);
		adapter.addField("contents", contents);
		
		// Parameter entries are appended in this order: the bean's own parameters, then the
		// service parameters, then the identify rule. A reader sees them as one flat list.
		Array paramArray = new Array();
		adapter.addArray("adapterParam",paramArray);
		for(Param p: bean.getAdapterParam()){
			CompositeData cp = new CompositeData();
			Field fn = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field fv = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field fd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			fn.setValue(p.getName());
			// A value of BIGFILE marks a parameter whose real content is the advance byte array.
			// That array is sent, decoded as UTF-8 text, in place of the marker.
			if(!CommonValidator.isNull(p.getValue()) && p.getValue().equals("BIGFILE")){
				try {
					fv.setValue(new String(p.getAdvance(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				fv.setValue(p.getValue());
			}
			fd.setValue(p.getDescription());
			
			cp.addField("paramname", fn);
			cp.addField("paramvalue", fv);
			cp.addField("paramdesc", fd);
			paramArray.addStruct(cp);
		}
		
		if(bean.getSvcParams()!=null){
			for(BaseSvcParamBean b: bean.getSvcParams()){
				String params = b.getParams();
				// Each params string holds comma-separated name|value pairs, and each pair becomes
				// its own entry, described by the service's adapter name. Example: "a|1,b|" gives
				// entries a=1 and b="". The -1 limit keeps the empty trailing value; without it
				// "b|" would split into one element and index 1 would throw. A pair with no pipe
				// still throws ArrayIndexOutOfBoundsException.
				if(params!=null&&!"".equals(params)){
					String ss[] = params.split(",");
					for(String s: ss){
						CompositeData cp = new CompositeData();
						Field fn = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field fv = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						Field fd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
						fn.setValue(s.split("\\|")[0]);
						fv.setValue(s.split("\\|", -1)[1]);
						fd.setValue(b.getAdaptername());
						cp.addField("paramname", fn);
						cp.addField("paramvalue", fv);
						cp.addField("paramdesc", fd);
						paramArray.addStruct(cp);
					}
				}
			}
		}
		
		String ruleId = bean.getIdentifyRuleId();
		// The rule entry's description depends on the adapter type: IN gives ServiceIdentify, OUT
		// gives SystemIdentify, and any other type gives an empty description.
		if(ruleId != null && ruleId.length()>0){
			String nodeType = bean.getAdapterType();
			String paramdesc = "";
			if("IN".equals(nodeType))
				paramdesc = "ServiceIdentify";
			else if("OUT".equals(nodeType))
				paramdesc = "SystemIdentify";
			CompositeData cp = new CompositeData();
			Field fn = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field fv = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			Field fd = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
			fn.setValue("rule");
			fv.setValue(bean.getIdentifyRuleId());
			fd.setValue(paramdesc);
			cp.addField("paramname", fn);
			cp.addField("paramvalue", fv);
			cp.addField("paramdesc", fd);
			paramArray.addStruct(cp);
		}	
		
		Field journalClassifyField = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		adapter.addField("journalClassify", journalClassifyField);
		journalClassifyField.setValue(bean.getJournalClassifyId());
		
		Field projectid = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
		projectid.setValue(bean.getProjectid());
		adapter.addField("projectid", projectid);
		
		return adapter;		
	}
	
	public byte[] getRequestBody(List<DataAdapterBean> beanList){
		NewConvertUtil util = new NewConvertUtil();
		return util.pack(packDataAdapter(beanList));
	}
	
	
	public CompositeData packDataAdapter(List<DataAdapterBean> beanList){
		CompositeData cd = new CompositeData();
		for(DataAdapterBean bean:beanList){
			CompositeData adapter = packDataAdapter(bean);
			// The AdapterList array is created only for the first bean, so an empty list returns a
			// CompositeData with no AdapterList array at all.
			if(cd.getArray("AdapterList") == null){
				cd.addArray("AdapterList", new Array());
			}
			cd.getArray("AdapterList").addStruct(adapter);
		}
		return cd;
	}
	
	
	public List<DataAdapterBean> unpackDataAdapter(CompositeData cd){
		List<DataAdapterBean> result = new ArrayList<DataAdapterBean>();
		Array array = cd.getArray("AdapterList");
		// Expects the AdapterList array that packDataAdapter(list) writes, with every field it
		// adds present in each struct.
		for(int i=0,size = array.size();i<size;i++){
			CompositeData adapter = array.getStruct(i);
			String name = adapter.getField("adaptername").strValue();
			String type = adapter.getField("adaptertype").strValue();
			String contents = adapter.getField("contents").strValue();
			String journalClassifyID = adapter.getField("journalClassify").strValue();
			DataAdapterBean bean = new DataAdapterBean(name, type, contents, "");
			// The journalClassify field is read back into the journal-classify slot. Projectid and
			// the service parameters come back only as ordinary adapterParam entries.
			bean.setJournalClassifyId(journalClassifyID);
			Array ps = adapter.getArray("adapterParam");
			// Entries are restored as they were sent. A BIGFILE parameter comes back with its
			// decoded text as the value, and the identify rule comes back as a parameter named
			// rule.
			for(int j=0;j<ps.size();j++){
				CompositeData p = ps.getStruct(j);
				String paramname = p.getField("paramname").strValue();
				String paramvalue = p.getField("paramvalue").strValue();
				String paramdesc = p.getField("paramdesc").strValue();
				Param pp = new Param();
				pp.setName(paramname);pp.setValue(paramvalue);pp.setDescription(paramdesc);
				bean.getAdapterParam().add(pp);
			}
			result.add(bean);
		}
		return result;
	}
	
	/**
	 * True only when some service param string equals isproxy|true, ignoring case. A string that
	 * holds further comma-separated pairs does not match.
	 */
	private boolean isProxy(List<BaseSvcParamBean>baseParams){
		if(baseParams!=null){
			for(BaseSvcParamBean paramBean:baseParams){
				String value = paramBean.getParams();
				if("isproxy|true".equalsIgnoreCase(value))
					return true;
			}
		}
		return false;
	}
}
