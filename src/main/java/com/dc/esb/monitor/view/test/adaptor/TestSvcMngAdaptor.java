/*
 * Test service-management adaptor backed by two in-memory lists. These are twenty service names
 * and four sample jars, and query reports fixed statuses for the services. The jar list returned
 * by getJarsList is the same object as mm, so undeployJars also changes what getJarSvcList
 * returns. Upload, submit and method lookups return fixed values without doing any work.
 */
package com.dc.esb.monitor.view.test.adaptor;

import com.dc.esb.monitor.impls.service.DeploySvc;
import com.dc.esb.monitor.view.adaptor.SvcMngAdaptor;
import com.dc.esb.monitor.view.serviceMng.Jar;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.inputfile.InputFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class TestSvcMngAdaptor extends SvcMngAdaptor {
    /**
     * Service_0 to Service_19, used as service and method names.
     */
    List m = new ArrayList();
    /**
     * Sample jars, in the order newSvc1, newSvc3, newSvc2, newSvc4.
     */
    List mm = new ArrayList();
    /**
     * Stays null until getJarsList assigns it mm.
     */
    List<Jar> jarList;
    public TestSvcMngAdaptor(){
    	super();
    	 for(int i=0;i<20;i++){
             m.add("Service_"+i);
         }
    	  Jar jar1 = new Jar("newSvc1");
    	  jar1.setLocation("aa1");
    	  Jar jar2 = new Jar("newSvc2");
    	  jar2.setLocation("aa2");
    	  Jar jar3 = new Jar("newSvc3");
    	  jar3.setLocation("aa3");
    	  Jar jar4 = new Jar("newSvc4");
    	  jar4.setLocation("aa4");
    	  mm.add(jar1);
    	  mm.add(jar3);
    	  mm.add(jar2);
    	  mm.add(jar4);
    }
    public List getBusiSvcList() {
        return Service.importServiceNameList(m, "BUSS");
    }
    
    /**
     * Ignores params. Every service starts as "已停止", then index 1 is set to "运行中" and index 2 back
     * to "已停止". With twenty names, only Service_1 shows as running. The size checks keep short
     * lists from failing.
     */
    public List<Service> query(Map<String, String> params) {
    	List<Service> ss = Service.importServiceNameList(m, "BUSS");
    	for(Service s:ss){
    		s.setStatus("已停止");
    	}
    	if(ss.size()>1){
    		ss.get(1).setStatus("运行中");
    	}
    	if(ss.size()>2){
    		ss.get(2).setStatus("已停止");
    	}
    	return ss;
    }

	/**
	 * Aliases mm instead of copying it, so later removals affect both fields.
	 */
	public List<Jar> getJarsList() {
		if(jarList==null){
			jarList = mm;
		}
		return jarList;
	}

	/**
	 * Expects getJarsList to have run first, because jarList is assigned only there. Jars are
	 * removed by equality from the shared list.
	 */
	public List<String> undeployJars(List<Jar> deleted_list) throws AdminServiceException {
		 jarList.removeAll(deleted_list);
		return null;
	}

	public List getMethodsBySvc() throws AdminServiceException {
		return m;
	}
	
	public List getMethodsBySvc(String svcName) throws AdminServiceException {
		return m;
	}
	public List<String[]> getJarSvcList(String curSvcType) {
		return mm;
	}
	public List getAdaptorServices() {
		return Service.importServiceNameList(m);
	}
	public String doSubbmit( Map map ) {
		return null;
	}
	public DeploySvc getDeploySvc() {
		return super.getDeploySvc();
	}
	public void setDeploySvc(DeploySvc deploySvc) {
		super.setDeploySvc(deploySvc);
	}
	public String uploadFile_bs(String uploadFile1_path, String uploadFile1_filename,
			String uploadFile1_suffix, InputFile uploadFile1) {
		return null;
	}
	
}
