/*
 * Sends a project's identify-rule parser classes and then its identify rules to
 * UpdateIdentifyRuleConfigInvoker. Each list is sent only when it is non-empty. Each call logs
 * success or failure according to whether its result equals ICompInvoker.SUCCESS.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.UpdateIdentifyRuleConfigInvoker;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.IdentifyResource;
import com.dc.esb.project.bean.IdentifyRuleParserResource;
import com.dc.esb.project.bean.Resources;
import com.dc.esb.project.bean.ResourcesOpt;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;

public class IdentifyRuleSarParser implements ISarParser {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			IdentifyRuleSarParser.class);

	@Override
	public void parse(Resources resource, ProjectReader reader) {

		ResourcesOpt opt = resource.getOpt();
		String projectName = opt.getProject();
		UpdateIdentifyRuleConfigInvoker invoke = new UpdateIdentifyRuleConfigInvoker();
		List<IdentifyRuleParserResource> parserList = opt.getParserResources();
		// Parser classes are sent before the rules. A failure here is only logged, and the rule
		// update still runs.
		if (parserList != null && parserList.size() > 0) {
			byte[] result = invoke.updateIdentifyParser(parserList, projectName);
			if (result.equals(ICompInvoker.SUCCESS)) {
				if (log.isDebugEnabled())
					log.debug("识别规则解析类加载成功");
			} else {
				log.error("识别规则解析类加载失败");
			}
		}
		// Rules go through identifyUpdate with the same project name; a null or empty list skips
		// the call and its logging.
		List<IdentifyResource> ruleList = opt.getIdentifyResources();
		if (ruleList != null && ruleList.size() > 0) {
			byte[] result = invoke.identifyUpdate(ruleList, projectName);
			if (result.equals(ICompInvoker.SUCCESS)) {
				if (log.isDebugEnabled())
					log.debug("识别规则加载成功");
			} else {
				log.error("识别规则加载失败");
			}
		}

	}

}
