/*
 * Connects the view's Department, Webservice and DeployUnit objects to a UDDI processor and to the
 * deployunits, webservices and DeployUnitsFiles tables. Department and service calls go to the
 * processor, which replies "success" or an error text; each method turns "success" into null, so
 * callers read null as done and any other string as the message to show. Deploy units are written
 * as one batch through DBProcessHelper, with ids from getSequence. Undeploying asks the container
 * invoker first and only then deletes rows and the matching UDDI service. Queries log and show any
 * exception and return an empty list.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.monitor.chainimpl.WebServiceContainerDeployInvoker;
import com.dc.esb.monitor.view.uddi.Processor.IUDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.UDDIProcessor;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;
import com.dc.esb.monitor.view.uddi.department.Department;
import com.dc.esb.monitor.view.uddi.webservice.DeployUnit;
import com.dc.esb.monitor.view.uddi.webservice2.DeployUnitsFile;
import com.dc.esb.monitor.view.uddi.webservice.Webservice;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UddiAdaptor {
	/**
	 * Subtracted from System.currentTimeMillis() in getSequence, so the time part of every
	 * generated id is this much smaller than the raw clock value.
	 */
	private final static long TIME_LINE = 1245722712115L;
	/**
	 * Obtained once per adaptor from UDDIProcessor.createInstance(); every UDDI call in this class
	 * goes through this field.
	 */
	private IUDDIProcessor iUDDIProcessor = UDDIProcessor.createInstance();
	/**
	 * The exact reply the processor gives on success; the add, delete and update methods compare
	 * against it to decide between returning null and returning the processor's text.
	 */
	public static final String STR_SUCCESS = "success";

	public List<Department> getDepartmentList() {
		return Department.importBusinessBeanList(iUDDIProcessor
				.getBusinessInfos());
	}

	/**
	 * Converts the department to a business bean and saves it; updateDepartment calls this too, so
	 * one save call serves both adding and updating.
	 */
	public String addDepartment(Department department) {
		String result = iUDDIProcessor.saveBusinessInfo(department
				.toBusinessBean());
		if (STR_SUCCESS.equals(result))
			return null;
		return result;
	}

	/**
	 * Refuses to delete while the processor still lists services under this department's ID; the
	 * Chinese message says the organization contains services and cannot be deleted, and no delete
	 * call is made in that case.
	 */
	public String deleteDepartment(Department department) {
		List<ServiceBean> list = iUDDIProcessor.getServiceInfos(department
				.getID());
		if (list != null && list.size() > 0)
			return "组织机构内部有服务，不能被删除";
		String result = iUDDIProcessor.deleteBusinessInfo(department.getID());
		if (STR_SUCCESS.equals(result))
			return null;
		return result;
	}

	public String updateDepartment(Department department) {
		return this.addDepartment(department);
	}

	public List<Webservice> getServiceList() {
		return Webservice.importServiceBeanList(iUDDIProcessor
				.getServiceInfos());
	}

	/**
	 * Maps the columns id, name, unitid, deptname and method of each matching row to a Webservice;
	 * on any exception it logs, shows the message and returns an empty list, so callers cannot
	 * tell a failure from a unit with no services.
	 */
	public List<Webservice> getServiceListByDeployUnit(String unitid) {
		try {
			List<Map<String, String>> datas = DBProcessHelper
					.query("select * from Webservices where unitid='" + escapeSql(unitid)
							+ "'");
			List<Webservice> list = new ArrayList<Webservice>(datas.size());
			for (Map<String, String> map : datas) {
				list.add(new Webservice(map.get("id"), map.get("name"), map
						.get("unitid"), map.get("deptname"), map.get("method")));
			}
			return list;
		} catch (Exception e) {
			Util.logger.error(e);
			Util.showMsg(e.getMessage());
		}
		return new ArrayList<Webservice>();
	}

	/**
	 * The service is saved under its department's ID, so getDepartment() must be non-null before
	 * this is called.
	 */
	public String addService(Webservice webservice) {
		String result = iUDDIProcessor.saveServiceInfo(webservice
				.getDepartment().getID(), webservice.toServiceBean());
		if (STR_SUCCESS.equals(result))
			return null;
		return result;
	}

	public String deleteService(Webservice webservice) {
		String result = iUDDIProcessor.deleteServiceInfo(webservice.getID());
		if (STR_SUCCESS.equals(result))
			return null;
		return result;
	}

	public String updateService(Webservice webservice) {
		return this.addService(webservice);
	}

	/**
	 * Queues one deployunits row, one webservices row per service and one DeployUnitsFiles row per
	 * file, all tied to the same new unit id, then submits them together. Returns null on success
	 * or the exception message after a rollback.
	 */
	public String addDeployUnit(DeployUnit deployUnit,
			List<DeployUnitsFile> deployFiles) {
		try {

			DBProcessHelper db = null;
			try {
				// The unit id is generated first because every child row below stores it as
				// unitid.
				String id = UddiAdaptor.getSequence("SEQ_DEPLOYUNITS");
				db = new DBProcessHelper();
				db
						.addBatch("insert into deployunits (id,name,location,dept,filepath,FromId) values('"+ escapeSql(id) + "','"+ escapeSql(deployUnit.getName()) + "','"+ escapeSql(deployUnit.getLocation()) + "','"+ escapeSql(deployUnit.getDept()) + "','" + escapeSql(deployUnit.getFilepath()) + "','"+escapeSql(deployUnit.getFromId())+"')");

				List<Webservice> list = deployUnit.getServiceList();
				for (Webservice ws : list) {
					// Ids are written into the caller's Webservice and DeployUnitsFile objects
					// while the batch is built, so after a failed submit those objects still hold
					// ids that were never stored.
					ws.setID(UddiAdaptor.getSequence("SEQ_WEBSERVICE"));
					db
							.addBatch("insert into webservices (id,name,unitid,deptname,method) values('"+ escapeSql(ws.getId()) + "','"+ escapeSql(ws.getName()) + "','"+ escapeSql(id) + "','"+ escapeSql(deployUnit.getDept()) + "','"+ escapeSql(ws.getMethod()) + "')");
				}

				for (DeployUnitsFile deployUnitsFile : deployFiles) {
					deployUnitsFile.setID(UddiAdaptor
							.getSequence("SEQ_DEPLOYUNITSFILES"));
					deployUnitsFile.setUnitID(id);
					db
							.addBatch("insert into DeployUnitsFiles (id,unitid,fix,filename) values('"+ escapeSql(deployUnitsFile.getId()) + "','"+ escapeSql(deployUnitsFile.getUnitID()) + "','"+ escapeSql(deployUnitsFile.getFix()) + "','"+ escapeSql(deployUnitsFile.getFilename()) + "')");
				}

				db.submit();
				// The unit receives its id only after submit returns without throwing.
				deployUnit.setID(id);
				return null;
			} catch (Exception e) {
				// db is still null if the DBProcessHelper constructor threw, so there is nothing
				// to roll back then.
				if (db != null) {
					try {
						db.rollback(null);
					} catch (DBException e1) {
						e1.printStackTrace();
					}
				}
				Util.logger.error(e);
				return e.getMessage();
			}
		} catch (Exception e) {
			Util.logger.error(e);
			return e.getMessage();
		}
	}

	/**
	 * Builds an id as text: the clock minus TIME_LINE followed by the sequence's next value. For
	 * example, if that difference is 5000 and nextValue() gives "12", the id is "500012". If the
	 * sequence lookup throws, only the time part is returned, so two such calls in the same
	 * millisecond give the same id.
	 */
	public static String getSequence(String seqname) {
		try {
			String datas = SequenceManagerFactory.getInstance()
					.getSequenceManager(seqname).nextValue();
			String id = (System.currentTimeMillis() - TIME_LINE) + datas;
			return id;
		} catch (Exception e) {
			Util.logger.error(e);
			Util.showMsg(e.getMessage());
		}
		return (System.currentTimeMillis() - TIME_LINE) + "";
	}

	/**
	 * Reads every deployunits row; the deploydate column is passed to DeployUnit along with id,
	 * name, location, filepath and dept.
	 */
	public List<DeployUnit> getDeployUnits() {
		try {
			List<Map<String, String>> datas = DBProcessHelper
					.query("select * from deployunits");
			List<DeployUnit> list = new ArrayList<DeployUnit>(datas.size());
			for (Map<String, String> map : datas) {
				list.add(new DeployUnit(map.get("id"), map.get("name"), map
						.get("location"), map.get("filepath"),
						map.get("dept"), map.get("deploydate")));
			}
			return list;
		} catch (Exception e) {
			Util.logger.error(e);
			Util.showMsg(e.getMessage());
		}
		return new ArrayList<DeployUnit>();
	}

	/**
	 * Builds the request map for WebServiceContainerDeployInvoker: executestate preset to
	 * "success", the unit's location as containername, and a Properties object with guidtype
	 * "delete", the unit name and the comma-joined service and method names. Returns null when the
	 * reply's executestate is "success", otherwise a message carrying the reply's errormessage.
	 */
	private String undeployUnitInContainer(DeployUnit deployUnit) {
		String serviceNames = "";
		String methodNames = "";
		Map map = new HashMap();
		map.put("executestate", "success");
		map.put("containername", deployUnit.getLocation());
		Properties containerInfo = new Properties();
		containerInfo.put("guidtype", "delete");
		containerInfo.put("deployunitname", deployUnit.getName());
		for (Webservice item : deployUnit.getServiceList()) {
			// With services A and B the loop builds ",A,B"; the line below trims it to "A,B".
			serviceNames += "," + item.getName();
			methodNames += "," + item.getMethod();
		}
		// substring(1) drops the leading comma; a unit with no services sends empty names.
		containerInfo.put("servicename", serviceNames.length() > 0 ? serviceNames.substring(1) : "");
		containerInfo.put("methodname", methodNames.length() > 0 ? methodNames.substring(1) : "");
		map.put("containerobject", containerInfo);
		
		WebServiceContainerDeployInvoker invoker = new WebServiceContainerDeployInvoker();
		// No next link is set, so only this invoker handles the request.
		invoker.setNext(null);
		// The reply map replaces the request map. errormessage is read only on failure; if it is
		// missing, toString() throws, and undeployUnit's outer catch returns that exception's
		// message.
		map = (Map) invoker.invoke(map);
		String result = map.get("executestate").toString();
		String warnMessage = (String) map.get("warnmessage");
		if (result.equals(STR_SUCCESS)) {
			if (warnMessage != null) {
				Util.showInfoMsg("警告：" + warnMessage);
			}
			return null;
		} else {
			return "保存失败，错误原因：<br/>" + map.get("errormessage").toString();
		}
	}

	/**
	 * Order matters: the container undeploy runs first, and if it returns a message nothing in the
	 * database or UDDI is changed. After that, the unit's webservices rows and then its
	 * deployunits row are deleted in one batch, and finally the UDDI service named like the unit
	 * is removed.
	 */
	public String undeployUnit(DeployUnit deployUnit) {
		// A null unit, or an ID that Util.isNull rejects, returns "id=null" before the container
		// is contacted.
		if (deployUnit == null || Util.isNull(deployUnit.getID())) {
			return "id=null";
		}
		try {
			String message = undeployUnitInContainer(deployUnit);
			if (message != null) {
				return message;
			}
			DBProcessHelper db = null;
			try {
				db = new DBProcessHelper();
				db.addBatch("delete from  webservices where unitid = '"
						+ escapeSql(deployUnit.getId()) + "'");
				db.addBatch("delete from  deployunits where id = '"
						+ escapeSql(deployUnit.getId()) + "'");

				db.submit();
				// Runs only after submit succeeds. The break removes just the first service whose
				// name equals the unit name, and the processor's reply is not checked.
				List<ServiceBean> services = iUDDIProcessor.getServiceInfos();
				for (ServiceBean item : services) {
					if (item.getName().equals(deployUnit.getName())) {
						iUDDIProcessor.deleteServiceInfo(item.getKey());
						break;
					}
				}
				return null;
			} catch (Exception e) {
				if (db != null) {
					try {
						db.rollback(null);
					} catch (DBException e1) {
						e1.printStackTrace();
					}
				}
				Util.logger.error(e);
				return e.getMessage();
			}
		} catch (Exception e) {
			Util.logger.error(e);
			return e.getMessage();
		}
	}

	/**
	 * Joins each file row to its deploy unit by unitid, keeps units whose name equals the web
	 * service's name, and passes the unit's location into each DeployUnitsFile.
	 */
	public List<DeployUnitsFile> getDeployUnitsFiles(Webservice webservice) {
		try {
			List<Map<String, String>> datas = DBProcessHelper
					.query("select t.*,t1.location from DeployUnitsFiles t,deployunits t1 where t.unitid=t1.id and t1.name='"+ escapeSql(webservice.getName()) + "'");
			List<DeployUnitsFile> list = new ArrayList<DeployUnitsFile>(datas

					.size());
			for (Map<String, String> map : datas) {
				list.add(new DeployUnitsFile(map.get("id"), map
						.get("unitid"), map.get("fix"), map
						.get("filename"), map.get("location")));
			}
			return list;
		} catch (Exception e) {
			Util.logger.error(e);
			Util.showMsg(e.getMessage());
		}
		return new ArrayList<DeployUnitsFile>();
	}

	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text "null"; for example, O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}
}
