/*
 * Runs one import or delete request by looking up handlers in the shared ImplsLoad registry. For
 * an import, the parser is found by resource type and the operator by resource type plus command.
 * The parser turns the data bean into an object, and the operator's returned message goes into the
 * result list. A delete needs only an operator, looked up with the command "del". Import failures
 * become messages in the list, while delete failures propagate.
 */
package com.dc.esb.monitor.view.importModule.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.importModule.interfaces.IImport;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importModule.loader.DeployInfoLoader;
import com.dc.esb.monitor.view.importModule.loader.ImplsLoad;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.List;

public class ImportFromZip implements IImport {

	public static final MyLog logger = MyLogHelper.getFactory().getLog(DeployInfoLoader.class);
	/**
	 * Shared registry that both methods query for parser and operator implementations.
	 */
	ImplsLoad instance = ImplsLoad.getInstance();

	@Override
	public List<String> importPackage(ImportDataBean dataBean) {
		List<String> listMsgInfo = new ArrayList<String>();
		try {
			IParser parserImpl = instance.getParserCompute(dataBean.getResourceType());
			// Both lookups run before either null check. A missing parser is reported first, even
			// when the operator is also missing.
			IOperator operator = instance.getImplsCompute(dataBean.getResourceType(), dataBean.getResourceCmd());
			if (parserImpl == null) {
				logger.error(dataBean.getResourceType() + " 的解析器为空");
				listMsgInfo.add(Message.buildFieldMessage(dataBean.getResourceType() + " 的解析器为空"));
				return listMsgInfo;
			}
			if (operator == null) {
				logger.error(dataBean.getResourceType() + " 的解释引擎为空");
				listMsgInfo.add(Message.buildFieldMessage(dataBean.getResourceType() + " 的解释引擎为空"));
				return listMsgInfo;
			}
			Object bean = parserImpl.parse(dataBean);
			listMsgInfo.add(operator.operate(bean));
		} catch (Exception e) {
			e.printStackTrace();
			listMsgInfo.add(Message.buildFieldMessage(e.getMessage()));
		}
		return listMsgInfo;
	}

	/**
	 * 
	 * 1.需要判断是哪种资源删除
	 * 2.每种有独自的删除引擎
	 */
	public List<String> delPackage(String objType, Object resourceName) {
		List<String> listMsgInfo = new ArrayList<String>();
		// No try/catch here, so lookup or operate exceptions reach the caller.
		IOperator operator = instance.getImplsCompute(objType, "del");
		listMsgInfo.add(operator.operate(resourceName));
		return listMsgInfo;
	}
}
