/*
 * Pushes adapter definitions received as CompositeData structs into the container's adapter flow
 * configuration, and removes them again. registerDataAdapter turns each struct's comma-separated
 * contents into a chain of flow rafts. It registers the chain with its validation and parameters
 * and keeps the journal classify mapping in step. It saves the flow configuration once, after all
 * structs are handled. removeDataAdapter drops both the journal mapping and the flow.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorAttrConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.adaptor.frame.JournalClassifyFlowConfig;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataAdapterManager
{
  private static final MyLog log = MyLogHelper.getFactory().getLog(DataAdapterManager.class);

  public void registerDataAdapter(Array adapterList)
    throws ConfigException
  {
    AdaptorFlowConfig adaConfig = AdaptorFlowConfig.getInstance();
    int size = adapterList.size();
    for (int i = 0; i < size; i++)
    {
      CompositeData adapter = adapterList.getStruct(i);

      String name = adapter.getField("adaptername").strValue();
      String type = adapter.getField("adaptertype").strValue();
      List contents = getContents(adapter.getField("contents").strValue());

      Properties adapterParam = getAdapterParam(adapter);
      log.debug("增加新的适配器:[" + type + "]" + name + "\t[" + contents + "][" + adapterParam + "]");
      // When contents is null, getContents returns an empty list and the adapter is registered
      // with an empty raft array.
      IAdaptorFlowRaft[] adapters = new IAdaptorFlowRaft[0];
      if (contents.size() > 0)
      {
        adapters = new IAdaptorFlowRaft[contents.size()];
        for (int j = 0; j < contents.size(); j++)
        {
          IAdaptorFlowRaft temp = AdaptorFactory.newRaft();
          // Each entry has the form raft name|flag and must contain a '|'. For example, contents
          // "a|true,b|false" yields two rafts named a and b, and only a is marked forcedExec.
          String[] adpconfig = ((String)contents.get(j)).split("\\|");
          temp.setName(adpconfig[0]);
          if (adpconfig[1].equalsIgnoreCase("true")) {
            temp.setAttribute("forcedExec", true);
          }
          adapters[j] = temp;
        }
      }

      adaConfig.registerFlow(name, adapters, AdaptorAttrConfig.getInstance().getValidation(name), adapterParam);

      // A missing or empty journalClassify field (a protocol adapter template's has no value)
      // counts as empty, which removes the mapping instead of updating it.
      String journalClassify = adapter.getField("journalClassify")==null||adapter.getField("journalClassify").strValue()==null?"":adapter.getField("journalClassify").strValue();
      JournalClassifyFlowConfig journalClassifyConfig = JournalClassifyFlowConfig.getInstance();
      // "".endsWith(x) holds only when x is empty, so a non-empty value updates the mapping.
      if (!"".endsWith(journalClassify)) {
        journalClassifyConfig.updtateMap(name, journalClassify);
      }
      else
        journalClassifyConfig.deleteMap(name);
    }
    // Saving once after the loop persists all registrations together. A ConfigException thrown
    // partway through leaves the remaining structs unregistered and skips the save.
    adaConfig.save();
  }

  public void removeDataAdapter(String flowName)
  {
    JournalClassifyFlowConfig journalClassifyConfig = JournalClassifyFlowConfig.getInstance();
    journalClassifyConfig.deleteMap(flowName);
    try {
      AdaptorFlowConfig.getInstance().deleteFlow(flowName);
    }
    catch (ConfigException e) {
      // A failed flow deletion is only printed, and by then the journal mapping has already been
      // removed.
      e.printStackTrace();
    }
  }

  private List<String> getContents(String strValue)
  {
    List list = new ArrayList();
    if (strValue != null)
    {
      String[] a = strValue.split(",");
      for (int i = 0; i < a.length; i++) {
        list.add(a[i]);
      }
    }
    return list;
  }

  /**
   * Collects the adapter's parameters into Properties keyed as paramdesc~paramname; for example,
   * desc http and name timeout give the key http~timeout. Returns null when the struct has no
   * adapterParam array, and skips rows whose name is null or blank.
   */
  private Properties getAdapterParam(CompositeData adapter)
  {
    Array ps = adapter.getArray("adapterParam");
    if (ps == null) {
      return null;
    }
    Properties param = new Properties();
    int size = ps.size();
    for (int i = 0; i < size; i++)
    {
      CompositeData p = ps.getStruct(i);
      String name = p.getField("paramname").strValue();
      String value = p.getField("paramvalue").strValue();
      String domain = p.getField("paramdesc").strValue();
      if (name == null) {
        continue;
      }
      if ("".equals(name.trim())) continue;
      param.put(domain + "~" + name, value);
    }
    return param;
  }
}
