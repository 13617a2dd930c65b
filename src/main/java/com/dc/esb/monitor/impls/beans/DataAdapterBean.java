/*
 * Describes an adapter chain: an id, an adapter type, an ordered list of Service entries and a
 * location. Entries come either as Service objects, whose params are flattened into
 * BaseSvcParamBean records, or as comma-separated name|forcible|type text parsed by the string
 * constructors. getDataAdapterContents writes that same text back. The protocol getters separate
 * entries typed PROTOCOL from the rest. Three public constructors read the IN or OUT location from
 * GlobalParam when they run.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.impls.service.AdapterTemplateSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataAdapterBean {
	private String dataAdapterID;
	private String adapterTemplate;
	private String adapterType;
	private List<Service> dataAdapter;
	private String location;
	private List<Param> adapterParam = new ArrayList<Param>();
	private List<BaseSvcParamBean> svcParams = new ArrayList<BaseSvcParamBean>();

	/**
	 * 鉴权规则id
	 */
	private String identifyRuleId;
	/**
	 * 流水分类id
	 */
	private String journalClassifyId;

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	private String projectid;

	public String getJournalClassifyId() {
		return journalClassifyId;
	}

	public void setJournalClassifyId(String journalClassifyId) {
		this.journalClassifyId = journalClassifyId;
	}

	public String getIdentifyRuleId() {
		return identifyRuleId;
	}

	public void setIdentifyRuleId(String identifyRuleId) {
		this.identifyRuleId = identifyRuleId;
	}

	/**
	 * Called only by cloneTo; the list fields keep their empty initial values and location stays
	 * null.
	 */
	private DataAdapterBean() {

	}

	public DataAdapterBean(String id, List<Service> dataAdapter, String type) {
		this.adapterType = type;
		this.dataAdapterID = id;
		this.dataAdapter = dataAdapter;
		// 组装装适配器的参数

		List<String> temp = new ArrayList<String>();
		// A repeated name is skipped, so only its first occurrence yields a BaseSvcParamBean,
		// while dataAdapter still keeps every entry.
		for (Service svc : dataAdapter) {
			if (temp.contains(svc.getName())) {
				continue;
			} else {
				temp.add(svc.getName());
			}
			// 处理svc的每一个Param
			BaseSvcParamBean bean = new BaseSvcParamBean();
			bean.setTemplatename(id);
			bean.setAdaptername(svc.getName());

			// The empty table is set on the caller's Service object itself, so later reads of
			// getParams see it instead of null.
			if (svc.getParams() == null) {
				DataTable t = new DataTable();
				t.setData(new ArrayList<DataObject>());
				svc.setParams(t);
			}
			List<? extends DataObject> ps = svc.getParams().getData();
			StringBuffer bf = new StringBuffer();
			// The cast requires every row to be a Param. For rows x=1 and y=2 the buffer holds
			// x|1,y|2, and the trailing comma is cut below, while an empty table gives an empty
			// string.
			for (DataObject p : ps) {
				bf.append(((Param) p).getName() + "|" + ((Param) p).getValue()
						+ ",");
			}
			if (bf.length() > 0) {
				bean.setParams(bf.substring(0, bf.length() - 1));
			} else {
				bean.setParams(bf.toString());
			}
			svcParams.add(bean);
		}
		// Only IN or OUT, in any case, set a location; any other type, or null, leaves it null.
		if ("OUT".equalsIgnoreCase(type)) {
			this.location = GlobalParam.getInstance().getCurOutLoc();
		} else if ("IN".equalsIgnoreCase(type)) {
			this.location = GlobalParam.getInstance().getCurInLoc();
		}
	}

	/**
	 * Takes the location from the caller and loads no params, leaving svcParams empty.
	 */
	public DataAdapterBean(String id, String type, String contents,
			String location) {
		this.adapterType = type;
		this.dataAdapterID = id;
		this.location = location;
		this.dataAdapter = new ArrayList<Service>();

		if (contents != null) {
			// For A|true|PROTOCOL,B this yields A forcible with type PROTOCOL, then B with type
			// OTHER and its flag left unset. Empty items, as in A,,B, are skipped, and split
			// already drops trailing ones.
			String[] cs = contents.split(",");
			if (contents != null) {
				int size = cs.length;
				String adapterName;
				for (int i = 0; i < size; i++) {
					if (!"".equals(cs[i])) {
						String[] ada = cs[i].split("\\|");
						adapterName = ada[0];
						Service svc = new Service(adapterName);
						// The flag is lowercased first, so TRUE or True also mark the service
						// forcible.
						if (ada.length > 1
								&& ada[1].toLowerCase().equals("true")) {
							svc.setForcible(true);
						}
						// A missing or blank third part falls back to OTHER; a present one is
						// stored trimmed.
						if (ada.length > 2) {
							if (!"".equals(ada[2].trim())) {
								svc.setAdapterType(ada[2].trim());
							} else {
								svc.setAdapterType("OTHER");
							}
						} else {
							svc.setAdapterType("OTHER");
						}
						this.dataAdapter.add(svc);
					}
				}
			}
		}
	}

	public List<Param> getAdapterParam() {
		return adapterParam;
	}

	public void setAdapterParam(List<Param> adapterParam) {
		this.adapterParam = adapterParam;
	}

	/**
	 * Type and IN/OUT location come from the template, and each parsed entry triggers one
	 * parameter query.
	 */
	public DataAdapterBean(String id, AdapterTemplate template, String contents) {
		this.adapterType = template.getType();
		this.dataAdapterID = id;

		if ("OUT".equalsIgnoreCase(template.getType())) {
			this.location = GlobalParam.getInstance().getCurOutLoc();
		} else if ("IN".equalsIgnoreCase(template.getType())) {
			this.location = GlobalParam.getInstance().getCurInLoc();
		}
		this.dataAdapter = new ArrayList<Service>();

		if (contents != null) {
			String[] cs = contents.split(",");
			if (contents != null) {
				int size = cs.length;
				String adapterName;
				for (int i = 0; i < size; i++) {
					if (!"".equals(cs[i])) {
						String[] ada = cs[i].split("\\|");
						adapterName = ada[0];
						Service svc = new Service(adapterName);
						if (ada.length > 1
								&& ada[1].toLowerCase().equals("true")) {
							svc.setForcible(true);
						}
						if (ada.length > 2) {
							if (!"".equals(ada[2].trim())) {
								svc.setAdapterType(ada[2].trim());
							} else {
								svc.setAdapterType("OTHER");
							}
						} else {
							svc.setAdapterType("OTHER");
						}
						this.dataAdapter.add(svc);
						// 设置服务下的参数
						DataTable params = new DataTable();
						params.setData(getSvcPrams(svc, template));
						svc.setParams(params);
					}
				}
			}
		}
	}

	public DataAdapterBean(String id, String type, String contents) {
		this.adapterType = type;
		this.dataAdapterID = id;
		if ("OUT".equalsIgnoreCase(type)) {
			this.location = GlobalParam.getInstance().getCurOutLoc();
		} else if ("IN".equalsIgnoreCase(type)) {
			this.location = GlobalParam.getInstance().getCurInLoc();
		}
		this.dataAdapter = new ArrayList<Service>();

		if (contents != null) {
			String[] cs = contents.split(",");
			if (contents != null) {
				int size = cs.length;
				String adapterName;
				for (int i = 0; i < size; i++) {
					if (!"".equals(cs[i])) {
						String[] ada = cs[i].split("\\|");
						adapterName = ada[0];
						Service svc = new Service(adapterName);
						if (ada.length > 1
								&& ada[1].toLowerCase().equals("true")) {
							svc.setForcible(true);
						}
						if (ada.length > 2) {
							if (!"".equals(ada[2].trim())) {
								svc.setAdapterType(ada[2].trim());
							} else {
								svc.setAdapterType("OTHER");
							}
						} else {
							svc.setAdapterType("OTHER");
						}
						this.dataAdapter.add(svc);
					}
				}
			}
		}

	}

	/**
	 * The key is the template name plus the service name; the query result is returned as is, with
	 * no caching.
	 */
	private List<Param> getSvcPrams(Service svc, AdapterTemplate at) {
		BaseSvcParamBean bean = new BaseSvcParamBean(at.getName(),
				svc.getName());

		return new AdapterTemplateSvc().query(bean);

	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public void setDataAdapterID(String dataAdapterID) {
		this.dataAdapterID = dataAdapterID;
	}

	public void setDataAdapter(List<Service> dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	public String getAdapterType() {
		return this.adapterType;
	}

	public String getDataAdapterID() {
		return this.dataAdapterID;
	}

	public List<Service> getDataAdapter() {
		return this.dataAdapter;
	}

	/**
	 * Copies entry names into a new bean with id svcID, renaming any entry whose name equals this
	 * id. For id G1 with entries G1 and X, cloneTo(G2) gives G2 and X. Flags, adapter types,
	 * params and location are not carried over.
	 */
	public DataAdapterBean cloneTo(String svcID) {
		DataAdapterBean db = new DataAdapterBean();
		List<Service> list = new ArrayList<Service>();
		for (Service svc : this.dataAdapter) {
			if (svc.getName().equals(dataAdapterID)) {
				list.add(new Service(svcID));
			} else {
				list.add(new Service(svc.getName()));
			}
		}
		db.setAdapterType(this.adapterType);
		db.setDataAdapter(list);
		db.setDataAdapterID(svcID);

		return db;
	}

	/**
	 * Inverse of the string constructors: A forcible with type PROTOCOL and B not forcible with
	 * type OTHER give A|true|PROTOCOL,B|false|OTHER; an empty list gives an empty string.
	 */
	public String getDataAdapterContents() {
		StringBuffer contents = new StringBuffer();
		for (Service svc : dataAdapter) {
			contents.append(svc.getName() + "|" + svc.isForcible() + "|"
					+ svc.getAdapterType() + ",");
		}
		if (contents.length() > 0) {
			return contents.substring(0, contents.length() - 1);
		}
		return contents.toString();
	}

	public String getDataAdapterContentsWithoutProtocol() {
		StringBuffer contents = new StringBuffer();
		for (Service svc : dataAdapter) {
			// 过滤协议适配
			if (!"PROTOCOL".equalsIgnoreCase(svc.getAdapterType())) {
				contents.append(svc.getName() + "|" + svc.isForcible() + "|"
						+ svc.getAdapterType() + ",");
			}
		}
		if (contents.length() > 0) {
			return contents.substring(0, contents.length() - 1);
		}
		return contents.toString();
	}

	/**
	 * Each entry typed PROTOCOL becomes a new Protocol whose id and name are both the service
	 * name.
	 */
	public List<Protocol> getProtocolDataAdapter() {
		List<Protocol> result = new ArrayList<Protocol>();
		Protocol p;
		for (Service svc : dataAdapter) {

			// 筛选协议适配
			if ("PROTOCOL".equalsIgnoreCase(svc.getAdapterType())) {
				p = new Protocol();
				p.setID(svc.getName());
				p.setName(svc.getName());
				result.add(p);
			}
		}
		return result;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Built fresh on each call; a later Param with the same name overwrites an earlier one, and
	 * Properties rejects a null name or value with NullPointerException.
	 */
	public Properties getAdapterProperties() {
		Properties p = new Properties();
		for (Param pa : adapterParam) {
			p.put(pa.getName(), pa.getValue());
		}
		return p;
	}

	public String getAdapterTemplate() {
		return adapterTemplate;
	}

	public void setAdapterTemplate(String adapterTemplate) {
		this.adapterTemplate = adapterTemplate;
	}

	public void setSvcParams(List<BaseSvcParamBean> svcParams) {
		this.svcParams = svcParams;
	}

	public List<BaseSvcParamBean> getSvcParams() {
		return svcParams;
	}

}
