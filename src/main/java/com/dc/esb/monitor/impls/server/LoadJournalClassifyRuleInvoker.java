/*
 * Builds the journal classification rules for one container location and packs them for transport.
 * invoke takes the location from MXSD_CONTAINER_TYPE and passes it to packData. packData queries
 * the matching ClassifyBean rows and turns each into a struct holding a rule text and a ruleid.
 * getContent renders that rule text as a small journalClassify XML fragment, and NewConvertUtil
 * packs the resulting CompositeData.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassiedSvc;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

/**
 * 查询日志分类规则，并将规则内容进行打包
 */
public class LoadJournalClassifyRuleInvoker implements ICompInvoker {


	/**
	 * @param body    来自容器的请求，未使用
	 * @param headers 其中的MXSD_CONTAINER_TYPE为容器的Location
	 * 该方法查询该Location的分类规则并打包返回
	 */
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// 分类规则的location信息，如ESB-Serv-Container-1
		String location=headers.getProperty("MXSD_CONTAINER_TYPE");
		NewConvertUtil util=new NewConvertUtil();
		return util.pack(packData(location));		
	}


	private CompositeData packData(String location) {
		ClassifyBean bean=new ClassifyBean();
		bean.setLocation(location);
		// A null query result returns this root with no rules array, while an empty list adds an
		// empty rules array.
		CompositeData root=new CompositeData();
		// 数据库中符合location的所有分类规则
		List<ClassifyBean> classifyBeanList=ClassiedSvc.query(bean);
		if(classifyBeanList!=null){
			Array rules=new Array();
			for(ClassifyBean classifyBean:classifyBeanList){
				// 将每一条分类规则在数据库中的内容获取，放在一个字符串中
				String content=getContent(classifyBean);
				// 将本条日志分类规则放在CompositeData对象中
				CompositeData item=new CompositeData();
				Field rule=new Field(new FieldAttr(FieldType.FIELD_STRING,500));
				Field ruleid=new Field(new FieldAttr(FieldType.FIELD_STRING,10));
				rule.setValue(content);
				ruleid.setValue(classifyBean.getName());
				item.addField("rule",rule);
				item.addField("ruleid",ruleid);
				// Rules are added in the order the query returned them.
				rules.addStruct(item);
			}
			root.addArray("rules",rules);
		}
		return root;
	}

    /**
     * 获得日志分类的mxsd文本内容
     */
	private String getContent(ClassifyBean classifyBean) {
		StringBuffer buffer=new StringBuffer();
		// 下面这一段是为了获得分类规则相关的MXSD文件的内容
		// 获得在编辑分类规则时数据库中存储的扩展属性列表
		List<Param> extlist=classifyBean.getExtend();
		buffer.append("<journalClassify>");
		buffer.append("<Message type =\"2\" prefix=\"MXSD_OPT_\">");
		// The three flags are compared with the exact string "true", so they must be non-null and
		// "TRUE" leaves the prop out.
		if(classifyBean.getServiceflow().equals("true")){
			buffer.append("<prop name=\"serviceFlow\" />");
		}
		if(classifyBean.getPreflowno().equals("true")){
			buffer.append("<prop name=\"preFlowNo\" />");
		}
		if(classifyBean.getPostflowno().equals("true")){
			buffer.append("<prop name=\"postFlowNo\" />");
		}
		buffer.append("</Message>");
		// 如果extlist的长度大于0，那么平台将要打印扩展日志
		if(extlist!=null&&extlist.size()>0){
			buffer.append("<Message type =\"4\" prefix=\"MXSD_EXT_\">");
			for(Param param:extlist){
				buffer.append("<prop name=\""+param.getName()+"\" />");
			}
			buffer.append("</Message>"); 
		}
		buffer.append("</journalClassify>");
		return buffer.toString();
	}
}
