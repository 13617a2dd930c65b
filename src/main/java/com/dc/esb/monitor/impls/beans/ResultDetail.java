/*
 * Summarises results grouped by location and then by processing type: construction walks every
 * ResultData once, files each data item as a "location/procType/item" line under failure or
 * success, and records whether any failure line was produced.
 */
package com.dc.esb.monitor.impls.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultDetail {

  private Map<String, Map<String, List<ResultData>>> retDa;

  private List<String> successMsg;

  private List<String> failureMsg;

  private boolean isFailure;

  public ResultDetail(Map<String, Map<String, List<ResultData>>> retData) {
    this.retDa = retData;
    this.successMsg = new ArrayList<String>();
    this.failureMsg = new ArrayList<String>();
    isFailure = _isFailure();
  }

  private boolean _isFailure() {
    if (retDa == null || retDa.size() == 0) {
      return false;
    }
    Iterator<String> locationList = retDa.keySet().iterator();
    while (locationList.hasNext()) {
      String location = locationList.next();
      Map<String, List<ResultData>> map = retDa.get(location);

      if (map == null || map.size() == 0)
        continue;

      Iterator<String> procTypes = map.keySet().iterator();
      while (procTypes.hasNext()) {
        String procType = procTypes.next();
        List<ResultData> list = map.get(procType);
        for (ResultData data : list) {
          // Only the type ERROR, in any letter case, counts as failure; every other type goes to
          // the success list. Location "n1", procType "deploy" and an error result holding "x"
          // give the failure line "n1/deploy/x".
          if (data.getResultType().equalsIgnoreCase(ResultData.RESULT_TYPE_ERROR)) {
            for (Object obj : data.getResultData()) {
              this.failureMsg.add(location + "/" + procType + "/" + obj);
            }
          } else {
            for (Object obj : data.getResultData()) {
              successMsg.add(location + "/" + procType + "/" + obj);
            }
          }
        }
      }
    }

    // An error result with no data items adds no line, so it alone does not mark a failure.
    return this.failureMsg.size() > 0;
  }

  public boolean isFailure() {
    return isFailure;
  }

  public List<String> getSuccessMsg() {
    return successMsg;
  }

  public List<String> getFailureMsg() {
    return failureMsg;
  }

}
