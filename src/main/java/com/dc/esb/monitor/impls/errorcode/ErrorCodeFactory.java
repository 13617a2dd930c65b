/*
 * Keeps one shared cache of error codes, loaded from the database by the named statement
 * getErrorCodes, as an ordered list and as a map keyed by code. getInstance creates the instance
 * lazily, and construction loads it at once. After a write, callers mark the cache dirty, and the
 * next getErrorCodes call rebuilds both collections before returning the list.
 */
package com.dc.esb.monitor.impls.errorcode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCodeFactory {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ErrorCodeFactory.class);
	private static ErrorCodeFactory instance;
    private List<ErrorCode> errorCodes;
	private Map<String, ErrorCode> errorCodeMap = new HashMap<String, ErrorCode>();
    private boolean dirty;
	
    public ErrorCodeFactory(){
		super();
		errorCodes = new ArrayList<ErrorCode>();
		reload();
	}
	
	public static ErrorCodeFactory getInstance(){
		if(instance ==null)
			instance = new ErrorCodeFactory();
		return instance;
	}

    public List<ErrorCode> getErrorCodes() {
        // Reloads when marked dirty or when the list is empty, so an empty table is queried again
        // on every call.
        if(isDirty() || errorCodes == null || errorCodes.size() < 1)
            reload();
        return errorCodes;
    }

    private void reload(){
		errorCodes.clear();
		errorCodeMap.clear();
		String sql = "getErrorCodes";
		Map<String, Object> param = new HashMap<String, Object>();
		try {

			List<Map<String, String>> list = DBProcessHelper.execute(new DBGhost(sql,param));
			for (Map<String, String> map : list) {
				ErrorCode ec = new ErrorCode();
				ec.setNewguy(false);
				ec.setErrorCode(map.get("errorcode"));
				ec.setDescription(map.get("description"));
				errorCodes.add(ec);
				errorCodeMap.put(ec.getErrorCode(), ec);
			}
		} catch (DBException e) {
			// A database failure is only logged, and the dirty flag is still reset below.
			if(log.isErrorEnabled()) log.error(e,e);
		}
        setDirty(false);
	}
	
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
