/*
 * Collects error code strings in two steps. First come the system codes from ExceptionMaintainSvc,
 * skipping any code equal to "default" ignoring case, and a null list is skipped. Then every code
 * from ErrorCodeFactory is added, with no null check on that list. Duplicates are kept.
 */
package com.dc.esb.reversal.util;

import com.dc.esb.container.exception.CodeDesc;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.errorcode.ErrorCodeFactory;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;

import java.util.ArrayList;
import java.util.List;

public class EsbCodeUtil {
	public static List<String> getEsbCodes() {
		List<String> result = new ArrayList<String>();
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		List<CodeDesc> list = svc.getSystemEcode();
		if (list != null) {
			for (CodeDesc desc : list) {
				if (desc.code().equalsIgnoreCase("default")) {
					continue;
				}
				result.add(desc.code());
			}
		}
		List<ErrorCode> extlist = ErrorCodeFactory.getInstance().getErrorCodes();
		for (ErrorCode ec : extlist) {
			result.add(ec.getErrorCode());
		}
		return result;
	}
}
