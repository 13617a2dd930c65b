/*
 * Builds the same error code list as EsbCodeUtil: system codes from ExceptionMaintainSvc except
 * "default" in any case, then all codes from ErrorCodeFactory, in that order with duplicates kept.
 */
package com.dc.esb.reversal.util;

import com.dc.esb.container.exception.CodeDesc;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.errorcode.ErrorCodeFactory;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;

import java.util.ArrayList;
import java.util.List;

public class ReversalUtil {
	
	 private static MyLog log = MyLogHelper.getFactory()
				.getLog(ReversalUtil.class);
	    private static String DEFAULT_OUT_LOCATION="default.out.location";
	    
	/**
	 * For example, system codes [DEFAULT, E01] and factory codes [E02] give [E01, E02]. A null
	 * system list is skipped, but the factory list is iterated without a null check.
	 */
	public static List<String> getEsbCodes(){
		List<String> result = new ArrayList<String>();
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		List<CodeDesc> list = svc.getSystemEcode();
		if(list!=null){
			for(CodeDesc desc:list){
				if(desc.code().equalsIgnoreCase("default")){
					continue;
				}
				result.add(desc.code());
			}
		}
		List<ErrorCode> extlist = ErrorCodeFactory.getInstance().getErrorCodes();
		for(ErrorCode ec:extlist){
			result.add(ec.getErrorCode());
		}
		return result;
	}
}
