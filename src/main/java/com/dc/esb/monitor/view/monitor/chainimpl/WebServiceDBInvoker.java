/*
 * Records a deployed web service through the UDDI adaptor, using the "deployunitobject" from the
 * shared map together with the "fix" and "wsdl" values. invokeRequest builds one DeployUnitsFile
 * for each comma-separated wsdl entry, all sharing the same fix, and passes them with the unit to
 * addDeployUnit. getSequence is a separate static helper that builds an id string from the clock
 * and a named sequence.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.sequence.manager.SequenceManagerFactory;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.UddiAdaptor;
import com.dc.esb.monitor.view.uddi.webservice.DeployUnit;
import com.dc.esb.monitor.view.uddi.webservice2.DeployUnitsFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServiceDBInvoker extends InvokerImpl {

	static MyLog logger = MyLogHelper.getFactory().getLog(WebServiceDBInvoker.class);
	private static final long TIME_LINE = 1245722712115L;

	@Override
	protected String invokeRequest(Map map) {

		String result = "success";
		String message = null;

		if (logger.isDebugEnabled()) {
			logger.debug("ws部署后写数据库表命令, map:\n" + map.toString());
		}

		DeployUnit unit = (DeployUnit) map.get("deployunitobject");

		UddiAdaptor adaptor = Util.getUddiAdaptor();
		
		String fix = (String) map.get("fix");

        List<DeployUnitsFile> unitFiles = new ArrayList<DeployUnitsFile>();
		// "wsdl" must be present. For example, "a.wsdl,b.wsdl" gives two files, each with the same
		// fix.
		String[] wsdls = ((String) map.get("wsdl")).split(",");
		for (int i = 0; i < wsdls.length; i++) {
			String wsdl = wsdls[i];
			unitFiles.add(new DeployUnitsFile(null, null, fix, wsdl, null));
		}
		message = adaptor.addDeployUnit(unit, unitFiles);
		
		// A null message from the adaptor means success; any other text becomes the result.
		if (message != null) {
			result = message;
		}

		return result;
	}

	@Override
	protected String invokeResponse(Map map) {
		return "success";
	}

	/**
	 * The id is the milliseconds elapsed since TIME_LINE followed by the next sequence value. With
	 * an elapsed time of 5000 and a sequence value of "17", the id is "500017".
	 */
	public static String getSequence(String seqname) {
        try {
            String datas = SequenceManagerFactory.getInstance().getSequenceManager(
                seqname).nextValue();
            String id = (System.currentTimeMillis() - TIME_LINE) + datas;
            return id;
        } catch (Exception e) {
            Util.logger.error(e);
            Util.showMsg(e.getMessage());
        }

        // If the sequence lookup fails, the error is logged and shown, and the id is only the
        // elapsed milliseconds.
        return (System.currentTimeMillis() - TIME_LINE) + "";
    }
}
