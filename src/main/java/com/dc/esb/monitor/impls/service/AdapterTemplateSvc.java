/*
 * Manages adapter templates for the console's current node. It inserts, updates, deletes and
 * queries template rows, their adapter parameters and their per-service parameter strings through
 * MyBatis mapped statements, and it notifies the container of changes. Each database method opens
 * its own SqlSession and closes it in finally; write methods commit only after every statement has
 * run. A failed write is logged, leaves a short text in buffer for getMessage, and returns false.
 * A failed list query returns an empty list or null, depending on the method.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.BaseSvcParamBean;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.cdpackunpack.DataAdapterPackUtil;
import com.dc.esb.monitor.impls.util.DataAdapterBeanUtil;
import com.dc.esb.monitor.view.component.PositionedDynamic;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ibatis.session.SqlSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 适配器模板操作类
 * 
 */
public class AdapterTemplateSvc {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AdapterTemplateSvc.class);

	/**
	 * Holds the text of the last failed write. Each failure replaces it and a success leaves it
	 * unchanged; getMessage reads it.
	 */
	private StringBuffer buffer = new StringBuffer();

	public boolean add(AdapterTemplate  template) {
		SqlSession session = null;
		// Read once, so the template and every child row get the same node id.
		String nodeid = FacesUtils.getCurrentNode();
		try {
			session = DAOFactory.getInstance().newSqlSession();
			template.setNodeid(nodeid);
			// A null project id is stored as the empty string.
			template.setProjectid(template.getProjectid()==null?"":template.getProjectid());
			session.insert("addTemplate", template);
			for (Param p : template.getAdapterParam()) {
				// Each adapter parameter is linked to its template by the template name.
				p.setID(template.getName());
				// A null advance value is stored as an empty byte array.
				if (p.getAdvance() == null) {
					p.setAdvance("".getBytes());
				}
				p.setNodeid(nodeid);
				session.insert("addTemplateParam", p);
			}
			for (BaseSvcParamBean p : template.getBasvcParam()) {
				p.setNodeid(nodeid);
				// Service entries whose params text is blank after trimming are not stored. A null
				// params throws here, which sends control to the catch before any commit.
				if (!"".equals(p.getParams().trim())) {
					session.insert("addTemplateSvcParam", p);
				}
			}
			// All inserts are committed together; if any statement before this point fails,
			// nothing is committed.
			session.commit();
			// The cache entry is added only after the commit succeeds, under the key
			// nodeid#adapterFlow.
			ConsoleCache.getInstance().add(FacesUtils.getCurrentNode()+"#"+"adapterFlow", template.getName());
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			buffer = new StringBuffer();
			buffer.append("添加适配器模板信息失败");
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public boolean delete(AdapterTemplate template) {
		SqlSession session = null;
		String nodeid = FacesUtils.getCurrentNode();
		template.setNodeid(nodeid);
		try {
			session = DAOFactory.getInstance().newSqlSession();
			// Parameters, the template row and the service parameters are all removed in one
			// commit.
			session.delete("deleteTemplateParam", template);
			session.delete("deleteTemplate", template);
			session.delete("deleteTemplateSvcParam", template);
			session.commit();
			// Removes the entry under the same key that add registers.
			ConsoleCache.getInstance().remove(FacesUtils.getCurrentNode()+"#"+"adapterFlow", template.getName());
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			buffer = new StringBuffer();
			buffer.append("删除适配器模板信息失败");
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * 修改模板信息
	 */
	public boolean update(AdapterTemplate template) {
		SqlSession session = null;
		String nodeid = FacesUtils.getCurrentNode();
		template.setNodeid(nodeid);
		try {
			session = DAOFactory.getInstance().newSqlSession();
			// Parameters are replaced by deleting every stored row and inserting the current list,
			// so a parameter dropped from the bean disappears from the database. MyBatis runs the
			// mapped statement by its id even though it is called through insert.
			session.insert("deleteTemplateParam", template);
			for (Param p : template.getAdapterParam()) {
				p.setID(template.getName());
				if (p.getAdvance() == null) {
					p.setAdvance("".getBytes());
				}
				p.setNodeid(nodeid);
				session.insert("addTemplateParam", p);
			}
			// The template row is updated after its parameters are rewritten. Service parameters
			// are rewritten next, and all changes share one commit. The console cache is not
			// touched here.
			session.insert("updateTemplate", template);
			session.insert("deleteTemplateSvcParam", template);
			for (BaseSvcParamBean p : template.getBasvcParam()) {
				if (!"".equals(p.getParams().trim())) {
					p.setNodeid(nodeid);
					session.insert("addTemplateSvcParam", p);
				}
			}
			session.commit();
			return true;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			buffer = new StringBuffer();
			buffer.append("修改适配器模板信息失败");
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * 查询下属模板信息
	 * 
	 * @return
	 */
	public List<AdapterTemplate> queryAll(AdapterTemplate params) {
		SqlSession session = null;
		// A null argument is replaced by an empty template, so the query is filtered only by node
		// id.
		if (params == null) {
			params = new AdapterTemplate();
		}
		// A blank name or type is sent to the statement as null rather than as an empty string.
		if ("".equals(params.getName())) {
			params.setName(null);
		}
		if ("".equals(params.getType())) {
			params.setType(null);
		}
		params.setNodeid(FacesUtils.getCurrentNode());
		try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryAllTemplateList";
			return session.selectList(sqlTemplate, params);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		// Reached only after an exception, so callers get an empty list rather than null.
		return new ArrayList<AdapterTemplate>();
	}

	/**
	 * 查询模板信息(作为独立模板，与业务流程无关)
	 * 
	 * @return
	 */
	public List<AdapterTemplate> query(AdapterTemplate params) {
		SqlSession session = null;
		if (params == null) {
			params = new AdapterTemplate();
		}
		if ("".equals(params.getName())) {
			params.setName(null);
		}
		if ("".equals(params.getType())) {
			params.setType(null);
		}
		// The remark is always set to "q" as a parameter for the statement, which overwrites any
		// remark the caller set.
		params.setRemark("q");
		params.setNodeid(FacesUtils.getCurrentNode());
		try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplateList";
			return session.selectList(sqlTemplate, params);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<AdapterTemplate>();
	}

	/**
	 * 查询流程模板信息
	 * 
	 * @return
	 */
	public List<AdapterTemplate> queryflow(AdapterTemplate params) {
		SqlSession session = null;
		if (params == null) {
			params = new AdapterTemplate();
		}
		if ("".equals(params.getName())) {
			params.setName(null);
		}
		if ("".equals(params.getType())) {
			params.setType(null);
		}
		params.setRemark("q");
		// Unlike the other list queries, no node id is set here, so the statement receives
		// whatever node id params already holds.
		try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryAllTempleteInfo";
			return session.selectList(sqlTemplate, params);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<AdapterTemplate>();
	}
	/**
	 * 查询适配器模板信息，为文件适配器规则引用
	 * @param params
	 * @return
	 */
	public List<AdapterTemplate> queryforAdapterTemplate(AdapterTemplate params) {
		SqlSession session = null;
		if (params == null) {
			params = new AdapterTemplate();
		}
		if ("".equals(params.getName())) {
			params.setName(null);
		}
		if ("".equals(params.getType())) {
			params.setType(null);
		}
		// The project id is also turned into null when blank here, which query and queryAll do not
		// do.
		if("".equals(params.getProjectid())) {
			params.setProjectid(null);
		}
		params.setNodeid(FacesUtils.getCurrentNode());
		try {
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplateListForAdapterTemplate";
			return session.selectList(sqlTemplate, params);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return new ArrayList<AdapterTemplate>();
	}
	/**
	 * 查询模板信息(通过名称和项目作为唯一查询)
	 * 
	 * @return
	 */
	public AdapterTemplate query(String name, String projectid) {
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			AdapterTemplate temp = new AdapterTemplate();
			temp.setName(name);
			temp.setNodeid(FacesUtils.getCurrentNode());
			temp.setProjectid(projectid);
			String sqlTemplate = "queryTemplate";
			// MyBatis selectOne throws when more than one row matches; that exception is logged
			// and null is returned, the same result as when no row matches.
			return (AdapterTemplate) session.selectOne(sqlTemplate, temp);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}

	/**
	 * 通过名字获取服务的参数集
	 * 
	 * @param bean
	 * @return
	 */
	public List<Param> query(BaseSvcParamBean bean) {
		SqlSession session = null;
		// Sets the node id on the caller's bean, which stays set after the call.
		bean.setNodeid(FacesUtils.getCurrentNode());
		try {
			List li = new ArrayList();
			List<Param> map = new ArrayList<Param>();
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplateSvcParam";
			li = session.selectList(sqlTemplate, bean);
			for (int i = 0; i < li.size(); i++) {
				BaseSvcParamBean bsp = (BaseSvcParamBean) li.get(i);
				String params = bsp.getParams();
				// Rows with null params add nothing to the result.
				if (params != null) {
					// The params text is a comma-separated list of name|value pairs. For example,
					// "a|1,b" gives Param a with value 1 and Param b with no value.
					String[] ps = params.split(",");
					for (String ss : ps) {
						// The pipe is escaped because split takes a regular expression. An entry
						// with two or more pipes, such as "a|1|x", gets only its name.
						String[] s = ss.split("\\|");
						Param p = new Param();
						p.setName(s[0]);
						if(s.length==2)
							p.setValue(s[1]);
						map.add(p);
					}
				}
			}
			return map;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		// Returns null, not an empty list, when the query fails.
		return null;
	}
	
	/**
	 * 通过名字获取服务的参数集
	 * 
	 * @param bean
	 * @return
	 */
	public Map<String,List<Param>> queryBsvcParam(BaseSvcParamBean bean) {
		SqlSession session = null;
		bean.setNodeid(FacesUtils.getCurrentNode());
		try {
			List li = new ArrayList();
			Map<String,List<Param>> map = new HashMap<String, List<Param>>();
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplateSvcParam";
			li = session.selectList(sqlTemplate, bean);
			for (int i = 0; i < li.size(); i++) {
				BaseSvcParamBean bsp = (BaseSvcParamBean) li.get(i);
				String params = bsp.getParams();
				// Rows are grouped by adapter name, and rows sharing a name append to the same
				// list.
				List<Param> pl = map.get(bsp.getAdaptername());
				if(pl==null) {
					pl = new ArrayList<Param>();
					map.put(bsp.getAdaptername(),pl);
				}					
				// A row with null params still adds one empty Param, so its adapter appears in the
				// map with a non-empty list.
				if (params == null) {
					pl.add(new Param());
				}else {
					// An empty params string splits into one empty entry, which gives a Param
					// whose name is the empty string.
					String[] ps = params.split(",");
					for (String ss : ps) {
						String[] s = ss.split("\\|");
						Param p = new Param();
						p.setName(s[0]);
						if(s.length==2)
							p.setValue(s[1]);
						pl.add(p);
					}
				}
				
			}
			return map;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}
	

	/**
	 * 通过位置获取所有服务参数集
	 * 
	 * @param location
	 * @return
	 */
	public List<BaseSvcParamBean> querySvcParam(String location) {
		SqlSession session = null;
		try {
			List<BaseSvcParamBean> list = new ArrayList<BaseSvcParamBean>();
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplateSvcParamByLocation";
			// A Param is used here only to carry the location and node id to the statement.
			Param p = new Param();
			p.setLocation(location);
			p.setNodeid(FacesUtils.getCurrentNode());
			list = session.selectList(
					sqlTemplate, p);
			return list;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		// Returns null on failure, unlike queryAll, which returns an empty list.
		return null;
	}
	/**
	 * 查询大文件交易的模板信息
	 * @param location
	 * @return
	 */
	public List<AdapterTemplate> queryBigfile(String location) {
		SqlSession session = null;
		try {
			List<AdapterTemplate> list = new ArrayList<AdapterTemplate>();
			session = DAOFactory.getInstance().newSqlSession();
			String sqlTemplate = "queryTemplate2";
			Param p = new Param();
			p.setNodeid(FacesUtils.getCurrentNode());
			p.setLocation(location);
			list = session.selectList(sqlTemplate, p);
			return list;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return null;
	}
	public Map<String, AdapterTemplate> getBigfileMap(String location) {
		Map<String, AdapterTemplate> map = new HashMap<String, AdapterTemplate>();

		List<AdapterTemplate> list = queryBigfile(location);
		for (AdapterTemplate svc : list) {
			// Keyed by template name; a later template with the same name replaces an earlier one.
			map.put(svc.getName(), svc);
		}

		return map;
	}

	/**
	 * 获取参数map
	 * 
	 * @return
	 */
	public Map<String, List<BaseSvcParamBean>> getSvcParamMap(String location) {

		Map<String, List<BaseSvcParamBean>> map = new HashMap<String, List<BaseSvcParamBean>>();

		List<BaseSvcParamBean> list = querySvcParam(location);
		for (BaseSvcParamBean svc : list) {
			// Groups rows by template name and creates the list the first time a name is seen. For
			// example, rows named T1, T2, T1 give T1 two beans and T2 one bean.
			if (map.get(svc.getTemplatename()) == null) {
				List<BaseSvcParamBean> svclist = new ArrayList<BaseSvcParamBean>();
				svclist.add(svc);
				map.put(svc.getTemplatename(), svclist);
			} else {
				map.get(svc.getTemplatename()).add(svc);
			}
		}

		return map;
	}

	/**
	 * Returns the empty string if no write has failed on this instance.
	 */
	public String getMessage() {
		return buffer.toString();
	}
	
	public List<DataAdapterBean> template2adapterBean(
			AdapterTemplate template) {
		List<DataAdapterBean> list = new ArrayList<DataAdapterBean>();
		List<Param> params = template.getAdapterParam();
		
		String id = template.getName();
		String type = template.getType();
		String content = template.getAdapters();
		String location = "";
		// A type of "OUT", in any letter case, selects the current outbound location; any other
		// type, including null, selects the inbound one.
		if ("OUT".equalsIgnoreCase(template.getType())){
			location = GlobalParam.getInstance().getCurOutLoc();
		}else
			location = GlobalParam.getInstance().getCurInLoc(); 
		// The template name serves as the adapter id, and the template's adapters text serves as
		// its content.
		DataAdapterBean bean = new DataAdapterBean(id, type, content, location);
		bean.setIdentifyRuleId(template.getIdentifyRuleid());
		bean.setJournalClassifyId(template.getJorunalClassifyid());
		list.add(bean);
		// The bean's parameter list is created if it is missing. Only parameters with a non-empty
		// name are copied into it.
		if (bean.getAdapterParam() == null) {
			bean.setAdapterParam(new ArrayList<Param>());
		}
		if (params != null) {
			for (Param p : params) {
				if (p.getName() != null && !"".equals(p.getName())) {
					bean.getAdapterParam().add(p);
				}
			}
		}
		// The list always holds exactly one bean.
		return list;

	}
	
	/**
	 * 将规则列表转换为XML字符串
	 */
	private String paserRule(List<PositionedDynamic> ruleList,String type) {
		// Returns the empty string if building the document or transforming it fails; those
		// exceptions are printed, not rethrown.
		String rule = "";
		try {
			Document documents = DocumentBuilderFactory
			.newInstance().newDocumentBuilder().newDocument();  
			// For type "OUT" (matched case-sensitively here) the root is services with service
			// children; for any other type it is channels with channel children.
			Element document = documents.createElement("OUT".equals(type)?"services":"channels"); 
			documents.appendChild(document);  
			for (PositionedDynamic pd : ruleList) {
				String root="OUT".equals(type)?"service":"channel";
				Element node1 = documents.createElement(root);
				node1.setAttribute("id", pd.getRuleName());
				node1.setAttribute("type", pd.getSelectedDemo());
				document.appendChild(node1);
				// A static rule carries only a serviceid attribute. Any other rule gets a switch
				// child with mode, expression and impclass, then one case per mapping-table row,
				// then a namespace element.
				if("static".equals(pd.getSelectedDemo()))
				{
					node1.setAttribute("serviceid", pd.getServiceid());
				}
				else
				{
					Element swc = documents.createElement("switch");
					swc.setAttribute("mode", pd.getMessageStyle());
					StringBuffer buf = new StringBuffer();
					List<String> foods = pd.getData().getFOODS();
                    if(foods!=null&&foods.size()>0)
                    {
                    	// The expression joins the FOODS entries with the merge rule between them.
                    	// For example, [a,b,c] with "&&" gives "a&&b&&c"; an empty or null list
                    	// gives an empty expression.
                    	for(int i=0;i<foods.size();i++)
                    	{
                    		buf.append(foods.get(i));
                    		if(i<foods.size()-1)
                    			buf.append(pd.getMergeRules());
                    	}
                    }
					swc.setAttribute("expression", buf.toString());
					swc.setAttribute("impclass", pd.getImpClass());
					node1.appendChild(swc);
					Element nsp = documents.createElement("namespace");
					// The namespace element is appended after all case elements, so it is always
					// the last child of switch.
					nsp.setAttribute("value", "xmlns");
					nsp.setTextContent(pd.getNameSpace());
					for(Param p :(List<Param>) pd.getMappingTable().getData())
					{
						Element cas = documents.createElement("case");
						cas.setAttribute("value", p.getName());
						cas.setTextContent(p.getValue());
						swc.appendChild(cas);
					}
					swc.appendChild(nsp);
				}
			}
			try {
				TransformerFactory transFactory = TransformerFactory  
				.newInstance();  
				Transformer transformer = transFactory  
				.newTransformer();  
				StringWriter buffer = new StringWriter();  
				// The XML declaration is left out, so the result starts directly with the root
				// element.
				transformer.setOutputProperty("omit-xml-declaration", "yes"); 
				transformer.transform(new DOMSource(document),  
				new StreamResult(buffer));  
				rule = buffer.toString();  
			} catch (Exception e) {  
				e.printStackTrace();  
			}  
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return  rule;
	}
	
	/**
	 * 通告变更
	 * 
	 * @return
	 */
	public String doNotify(AdapterTemplate template) {

		// Starts from the single bean built from the template. It then replaces that bean's
		// parameter list with the template's full list, which includes the unnamed entries that
		// template2adapterBean left out.
		List<DataAdapterBean> adapters = template2adapterBean(template);
		List<BaseSvcParamBean> list = template.getBasvcParam();
		List<Param> params = template.getAdapterParam();
		for (DataAdapterBean bean : adapters) {
			bean.setSvcParams(list);
			bean.setAdapterParam(params);
		}
		// 取得与模板相关的协议适配器
		List<DataAdapterBean> proAdapters = DataAdapterBeanUtil
				.getProtocolAdapters(template.getName());
		adapters.addAll(proAdapters);
		if (adapters.size() == 0)
			return null;
		// The properties address an admin message of sub-type UPDATE_ADAPTER_TEMPLATE to the
		// outbound or inbound location. The location is chosen from the type the same way
		// template2adapterBean chooses it.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		if ("OUT".equalsIgnoreCase(template.getType())){
			prop.setProperty("MXSD_DISTINCT_TO",
					GlobalParam.getInstance().getCurOutLoc());
		}else
			prop.setProperty("MXSD_DISTINCT_TO",
					GlobalParam.getInstance().getCurInLoc());
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				"UPDATE_ADAPTER_TEMPLATE");

		// The template bean and its protocol adapters are packed into one request body. A null
		// reply, or one that ESBNotifyHelper does not judge successful, returns an error text;
		// null means the container accepted the update.
		byte[] result = ManagerFactory.getManager().process(
				new DataAdapterPackUtil().getRequestBody(adapters), prop);
		if (result == null || !ESBNotifyHelper.isSuccess(result))
			return "通知容器失败";
		return null;
	}
	/**
	 * 通告变更
	 * 
	 * @return
	 */
	public String _doNotify(AdapterTemplate template) {

		// Sends the same kind of update message with operator type DEL and the template name, but
		// with an empty body, so all the information travels in the properties.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		if ("OUT".equalsIgnoreCase(template.getType())){
			prop.setProperty("MXSD_DISTINCT_TO",
					GlobalParam.getInstance().getCurOutLoc());
		}else
			prop.setProperty("MXSD_DISTINCT_TO",
					GlobalParam.getInstance().getCurInLoc());
		prop.setProperty("MXSD_ADMIN_SUB_TYPE",
				"UPDATE_ADAPTER_TEMPLATE");
		prop.setProperty("MXSD_OPERATOR_TYPE",
				"DEL");
		prop.setProperty("MXSD_flowName", template.getName());

		byte[] result = ManagerFactory.getManager().process(
				"".getBytes(), prop);
		// Returns null on success and an error text otherwise, the same way doNotify does.
		if (result == null || !ESBNotifyHelper.isSuccess(result))
			return "通知容器失败";
		return null;
	}
}
