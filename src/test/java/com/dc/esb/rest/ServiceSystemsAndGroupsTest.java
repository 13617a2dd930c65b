package com.dc.esb.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.util.GroupBeanUtil;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.ConsoleTomcatTest;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service system and service group jobs through the console's templates (conf/dbtemplate.xml),
 * on the console started as RestResourcesTest starts it, as the console's node of identify.node
 * (the rows are written without reading the settings again, which would drop it).
 */
public class ServiceSystemsAndGroupsTest {

	/**
	 * The time suffix gives each run a node of its own, so clean-up by this prefix touches only
	 * this run's rows.
	 */
	private static final String NODE = "ssg" + System.nanoTime();

	@BeforeClass
	public static void console() throws Exception {
		RestResourcesTest.console();
		// Set after console(), since reading the settings again would drop it.
		ESBConfig.getConfig().setPoperValue("identify.node", NODE);
	}

	@AfterClass
	public static void stop() throws Exception {
		ESBConfig.getConfig().setPoperValue("identify.node", "");
		for (String table : new String[] { "serviceinfo", "servicesystem", "servicesystemmap", "servicesystemattr" })
			ConsoleTomcatTest.db("delete from " + table + " where nodeid = ?", NODE);
		// Each entry holds a table and its key column, e.g. "delete from groups where groupname
		// like concat(?, '%')".
		for (String table : new String[] { "esb2_fault_prov where serviceid", "groups where groupname",
				"dataadapter where dataadapterid", "dataadapter_param where dataadapterid" })
			ConsoleTomcatTest.db("delete from " + table + " like concat(?, '%')", NODE);
		RestResourcesTest.stop();
	}

	private static List<String> names(List<? extends DataObject> list) {
		List<String> names = new ArrayList<String>();
		// Sorted so that the comparisons do not depend on the order the lists come back in.
		for (DataObject o : list)
			names.add(o.getName());
		Collections.sort(names);
		return names;
	}

	/**
	 * A service system takes the node's services that no system holds; the Sg deploy's update adds a
	 * service and keeps the others; a system that a fault maintenance entry uses is not deleted.
	 */
	@Test
	public void aServiceSystemHoldsFreeServicesAndIsKeptWhileAFaultUsesIt() throws Exception {
		String system = NODE + "sys";
		for (String svc : new String[] { "a", "b", "c" })
			ConsoleTomcatTest.execute("insert into serviceinfo (serviceid, servicetype, location, nodeid) values (?, 'BUSS', 'local_out', '" + NODE + "')", NODE + svc);
		ConsoleTomcatTest.execute("insert into serviceinfo (serviceid, servicetype, location, nodeid) values (?, 'CHANNEL', 'local_in', '" + NODE + "')", NODE + "ch");
		ServiceSystemSvc svc = new ServiceSystemSvc();
		assertEquals(Arrays.asList(NODE + "a", NODE + "b", NODE + "c"), names(svc.getUnsysnList(false, true, true, system)));
		assertEquals(Arrays.asList(NODE + "ch"), names(svc.getUnsysnList(true)));

		ServiceSys sys = new ServiceSys(system, "screens");
		sys.setProtocolAdaptor(new ArrayList<>());
		sys.setServSysParams(new ArrayList<ServiceSysParam>());
		Service a = new Service(NODE + "a");
		a.setRecv_protocol("P1");
		sys.setServices(new ArrayList<>(Arrays.asList(a)));
		CommonDataAdpt adpt = new CommonDataAdpt();
		assertNull(adpt.addServiceSystem(sys));
		assertEquals(system, svc.getServiceSystemListByName(system, false).get(0).getName());
		// a new or an edited system's choices leave out what a system holds
		assertEquals(Arrays.asList(NODE + "b", NODE + "c"), names(svc.getUnsysnList(false, true, true, system)));
		// Whichever way the third flag is set, the held service a is left out.
		assertEquals(Arrays.asList(NODE + "b", NODE + "c"), names(svc.getUnsysnList(false, true, false, system)));

		Service b = new Service(NODE + "b");
		b.setRecv_protocol("P2");
		sys.setServices(new ArrayList<>(Arrays.asList(b)));
		// Given only b, the update adds b and keeps a, with b's protocol taken from the given
		// service.
		assertNull(svc.updateServiceSystemForSg(sys, NODE));
		List<Service> held = svc.getServicesList(sys, NODE);
		assertEquals(Arrays.asList(NODE + "a", NODE + "b"), names(held));
		assertEquals("P2", held.get(names(held).indexOf(NODE + "b")).getRecv_protocol());

		// A fault entry naming the system blocks its deletion until the entry is removed.
		ConsoleTomcatTest.execute("insert into esb2_fault_prov (faulttype, serviceid, faultflag, locationid) values ('2', ?, '1', 'local_in')", system);
		assertEquals("服务系统" + system + "已经被故障维护使用，不能删除", adpt.deleteServiceSystem(Arrays.asList(system)));
		ConsoleTomcatTest.execute("delete from esb2_fault_prov where serviceid = ?", system);
		assertNull(adpt.deleteServiceSystem(Arrays.asList(system)));
		assertEquals(0, svc.getServiceSystemListByName(system, false).size());
		// Once the system is deleted, its services are free again.
		assertEquals(3, svc.getUnsysnList(false, true, true, system).size());
	}

	/** A group's adapter carries its parameters, and the group's in and out queues are told apart. */
	@Test
	public void aGroupHasItsAdapterParametersAndQueues() throws Exception {
		String group = NODE + "grp";
		ConsoleTomcatTest.execute("insert into dataadapter (dataadapterid, dataadapter, adaptertype) values (?, 'UNPACK,JOURNAL', 'OUT')", group);
		ConsoleTomcatTest.execute("insert into dataadapter_param (dataadapterid, paramname, paramvalue, paramdesc) values (?, 'through', 'true', 'pass')", group);
		ConsoleTomcatTest.execute("insert into groups (groupname, location, inaddressid, outaddressid) values (?, 'local_out', 'qin', 'qout')", group);
		// The adapter, its one parameter and the group's queues all come from the three rows
		// above.
		DataAdapterBean adapter = GroupBeanUtil.getAdapterByGroup(group);
		assertEquals(1, adapter.getAdapterParam().size());
		assertEquals("true", adapter.getAdapterParam().get(0).getValue());
		assertEquals("pass", adapter.getAdapterParam().get(0).getDescription());
		assertEquals("qin", GroupBeanUtil.getInAddrIDByGroup(group));
		assertEquals("qout", GroupBeanUtil.getOutAddrIDByGroup(group));
	}
}
