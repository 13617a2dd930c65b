/*
 * Builds or reads a result record held in a CompositeData with three named entries: a type, a
 * message and an array of data items. The no-argument constructor starts an empty record for the
 * add and set methods to fill, and toByteArray packs it. The other constructor reads the three
 * entries from a received record into plain fields for the getters.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class ResultData {

  private CompositeData cd;

  public static final String FN_RESULT_TYPE = "MXSD_RESULT_TYPE";

  public static final String FN_RESULT_DATA = "MXSD_RESULT_DATA";

  public static final String FN_RESULT_MSG = "MXSD_RESULT_MSG";

  public static final String RESULT_TYPE_ERROR = "ERROR";

  public static final String RESULT_TYPE_SUCCESS = "SUCCESS";

  /**
   * Set only by setResultType; until then toByteArray returns null even if data or a message was
   * added.
   */
  private boolean hasInit = false;

  private String resultType;

  private List resultData;

  private String resultMsg;

  public ResultData() {
    cd = new CompositeData();
    Array array = new Array();
    cd.addArray(FN_RESULT_DATA, array);
  }

  /**
   * Leaves cd null, so toByteArray on such an instance returns null and the builder methods need
   * the no-argument constructor.
   */
  public ResultData(CompositeData resultCD) {
    this.resultType = _getResultType(resultCD);
    this.resultData = _getResultData(resultCD);
    this.resultMsg = _getResultMsg(resultCD);
  }

  public List getResultData() {
    return this.resultData;
  }

  public String getResultType() {
    return this.resultType;
  }

  public String getResultMsg() {
    return this.resultMsg;
  }

  private String _getResultMsg(CompositeData resultCD) {
    if ((resultCD != null) && (resultCD.getField(FN_RESULT_MSG) != null)) {
      return resultCD.getField(FN_RESULT_MSG).strValue();
    }
    return null;
  }

  private List _getResultData(CompositeData resultCD) {
    List list = new ArrayList();
    if ((resultCD != null) && (resultCD.getArray(FN_RESULT_DATA) != null)) {
      Array array = resultCD.getArray(FN_RESULT_DATA);
      list = _getArrayData(array);
    }
    return list;
  }

  /**
   * Converts recursively: a field becomes its string, a struct stays a CompositeData, and a nested
   * array becomes a nested list; other items are skipped. For example, [field "a", struct S,
   * [field "b"]] gives ["a", S, ["b"]].
   */
  private List _getArrayData(Array array) {
    List list = new ArrayList();
    int len = array.size();
    for (int i = 0; i < len; i++) {
      AtomData ad = array.getObject(i);
      if (ad.isField()) {
        list.add(array.getField(i).strValue());
      } else if (ad.isStruct()) {
        list.add(array.getStruct(i));
      } else if (ad.isArray()) {
        list.add(_getArrayData(array.getArray(i)));
      }
    }
    return list;
  }

  private String _getResultType(CompositeData resultCD) {
    if ((resultCD != null) && (resultCD.getField(FN_RESULT_TYPE) != null)) {
      return resultCD.getField(FN_RESULT_TYPE).strValue();

    }
    return null;
  }

  public void setResultType(String type) {
    // Type, data items and message all use this same string field attribute.
    Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
    field.setValue(type);
    cd.addField(FN_RESULT_TYPE, field);

    hasInit = true;
  }

  public void addResultData(String retMsg) {
    Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
    field.setValue(retMsg);
    cd.getArray(FN_RESULT_DATA).addField(field);
  }

  public void addResultData(CompositeData retMsg) {
    // Appends to the array created in the no-argument constructor.
    cd.getArray(FN_RESULT_DATA).addStruct(retMsg);
  }

  public void setResultMessage(String retMsg) {
    Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
    field.setValue(retMsg);
    cd.addField(FN_RESULT_MSG, field);
  }

  public CompositeData getResult() {
    return cd;
  }

  public byte[] toByteArray() {
    if (cd != null && hasInit) {
      return new NewConvertUtil().pack(this.getResult());
    } else {
      return null;
    }
  }

}
