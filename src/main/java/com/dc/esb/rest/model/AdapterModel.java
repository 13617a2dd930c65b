/*
 * Holds an adapter template as received over REST and validates it into an AdapterTemplateBean.
 * toAdapterTemplateBean checks name, type and flow, and joins the flow adapters into one
 * comma-separated string. It turns each adapter's own attributes into parameter beans. It also
 * maps the template-level attributes to Param entries, whose owner must match a flow adapter or be
 * common. Any failed check throws a plain Exception with a message.
 */
package com.dc.esb.rest.model;

import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.view.CommonValidator;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * @category 注释：转换适配器的集合模型类
 *
 */
public class AdapterModel
{
	@Expose
	private String name;
	@Expose
	private String type;
	@Expose
	private boolean protocolAdapter;
	@Expose
	private List<AdapterParam> flow;
	@Expose
	private List<AdapterAttribute> attribute;
	
	//规则ID
	@Expose
	private String identifyRuleid;
	
	//关键字监控ID
	@Expose
	private String jorunalClassifyid;
	
	private String projectid;
	

	/**
	 * @return identifyRuleid 方法：获取规则ID
	 */
	public String getIdentifyRuleid() {
		return identifyRuleid;
	}

	/**
	 * @param identifyRuleid 方法：设置规则ID
	 */
	public void setIdentifyRuleid(String identifyRuleid) {
		this.identifyRuleid = identifyRuleid;
	}

	/**
	 * @return jorunalClassifyid 方法：获取关键字监控ID
	 */
	public String getJorunalClassifyid() {
		return jorunalClassifyid;
	}

	/**
	 * @param jorunalClassifyid 方法：设置关键字监控ID
	 */
	public void setJorunalClassifyid(String jorunalClassifyid) {
		this.jorunalClassifyid = jorunalClassifyid;
	}

	/**
	 * @return name 方法：获取适配器集合名称
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name 方法：设置适配器集合名称
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return type  方法：适配器集合类型
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @param type 方法：设置适配器集合类型
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return protocolAdapter 方法：获取是否是协议适配器
	 */
	public boolean isProtocolAdapter()
	{
		return protocolAdapter;
	}

	/**
	 * @param protocolAdapter 方法：设置是否是协议适配器
	 */
	public void setProtocolAdapter(boolean protocolAdapter)
	{
		this.protocolAdapter = protocolAdapter;
	}

	/**
	 * @return flow 方法：获取适配器列表
	 */
	public List<AdapterParam> getFlow()
	{
		return flow;
	}

	/**
	 * @param flow 方法：设置适配器列表
	 */
	public void setFlow(List<AdapterParam> flow)
	{
		this.flow = flow;
	}

	/** 方法：设置 attribute 
	 * @param attribute 
	 */
	public void setAttribute(List<AdapterAttribute> attribute) {
		this.attribute = attribute;
	}

	/** 方法：获取 attribute 
	 * @return List<AdapterAttribute> 
	 */
	public List<AdapterAttribute> getAttribute() {
		return attribute;
	}
	

	/**
	 * @return projectid 方法：获取项目ID
	 */
	public String getProjectid() {
		return projectid;
	}

	/**
	 * @param projectid 方法：设置项目ID
	 */
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	/** 
	 *方法：转换成导入的 AdapterTemplateBean
	 * @throws Exception 
	 */
	public AdapterTemplateBean toAdapterTemplateBean() throws Exception
	{
		AdapterTemplateBean bean = new AdapterTemplateBean();
		StringBuffer adapters = new StringBuffer();
		List<BaseSvcParamBean> svcParams= new ArrayList<BaseSvcParamBean>();
		if(CommonValidator.isNull(name))
			throw new Exception("name参数不能为空");
		
		bean.setProjectid(projectid);
		bean.setName(name);
		bean.setIdentifyRuleid(identifyRuleid);
		bean.setJorunalClassifyid(jorunalClassifyid);
		
		
		if(CommonValidator.isNull(type))
			throw new Exception("type参数不能为空");
		// type is matched case-sensitively; only the exact strings IN and OUT pass.
		if(!type.equals("IN") && !type.equals("OUT")){
			throw new Exception("type参数必须为IN或者OUT");
		}
		
		bean.setType(type);
		
		if(CommonValidator.isNull(protocolAdapter))
			throw new Exception("protocolAdapter参数不能为空");
		bean.setProtocolAdapter(protocolAdapter);
		
		if(flow == null){
			throw new Exception("flow参数不能为空");
		}else{
			// Each entry contributes id|forcedExec|adapterType, joined by commas, so two adapters
			// give "a1|true|T1,a2|false|T2"; getAdatpers throws on missing parts or embedded
			// separators.
			for(int i = 0 , len = flow.size(); i < len ; i++){
				AdapterParam param = flow.get(i);
				adapters.append(param.getAdatpers());
				if(i < len -1){
					adapters.append(",");
				}
				// Only adapters with a non-empty attribute list produce a parameter bean, whose
				// params string is key|value pairs joined by commas, e.g. "k1|v1,k2|v2".
				List<AdapterAttribute> attr = param.getAttribute();
				if(attr != null && attr.size() > 0){
					StringBuffer params = new StringBuffer();
					for(int j = 0 , size = attr.size(); j < size ; j++){
						AdapterAttribute at = attr.get(j);				
						CommonValidator.isSpatialStr(at.getKey());
						CommonValidator.isSpatialStr(at.getValue());
						params.append(at.getKey() +"|"+at.getValue());
						if(j < size - 1){
							params.append(",");
						}
					}
					BaseSvcParamBean bsp = new BaseSvcParamBean();
					bsp.setTemplatename(name);
					bsp.setAdaptername(param.getId());
					bsp.setParams(params.toString());
					
					svcParams.add(bsp);
				}
				
				// The same list is set on every pass, so the bean ends up holding every collected
				// entry; with an empty flow this line is never reached.
				bean.setSvcParams(svcParams);
			}
			
			// An empty flow list leaves adapters empty and is rejected here.
			if(adapters.toString().length() == 0)
				throw new Exception("flow的内部参数不能为空");
			bean.setAdapters(adapters.toString());			
		}
		
		// Template-level attributes are optional; each needs a key, value and owner, and becomes a
		// Param whose ID is the template name and whose description holds the owner.
		if(attribute != null){
			List<Param> adapterParam = new ArrayList<Param>();
			for(AdapterAttribute at : attribute){
				Param p = new Param();
				p.setID(name);
				if(CommonValidator.isNull(at.getKey()) ||
						CommonValidator.isNull(at.getValue()) ||
						CommonValidator.isNull(at.getOwner())
						){
					throw new Exception("attribute的内部参数不能为空值");
				}else{
					boolean flag = false;
					// The owner check uses endsWith, so owner "B" matches a flow id "adapterB"; an
					// owner matching no id passes only when it is exactly "common".
					for(AdapterParam ap : flow){
						if(ap.getId().endsWith(at.getOwner())){
							flag = true;
							break;
						}
					}
					if(!flag){
						if(!at.getOwner().equals("common")){
							throw new Exception("attribute中的owner参数非法,owner必须从flow参数的id值中选择一个或者赋值common");
						}						
					}
				}
				
				p.setName(at.getKey());
				p.setValue(at.getValue());
				p.setDescription(at.getOwner());
				// A null content becomes an empty byte array; getBytes encodes with the platform
				// default charset.
				p.setAdvance( (at.getContent() == null?"":at.getContent()).getBytes());
				adapterParam.add(p);
			}
			bean.setAdapterParam(adapterParam);
		}
		
		return bean;
	}

}
