package com.dc.esb.container.sclite.trans;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies values between a parent context and an embedded service context in either direction.
 */
public class ContextMerger {
	/**
	 * 此方法负责将子服务的上下文信息与父服务的上下文进行合并。
	 * 
	 * @param context 父服务上下文
	 * @param embeddedContext 嵌套服务上下文
	 * @param rules 嵌套服务上下文需要映射到父服务的规则
	 */
	public static void mergeBackward(ITransferableContext context,
			IEmbeddedContext embeddedContext, List<IRule> rules) {
		
		// A null embedded context leaves the parent unchanged.
		if(embeddedContext == null) return;
		
		// Groups rules by source name so one source value can feed several targets.
		Map<String, Set<IRule>> rulesBySource = formatRules(rules);
		Map<String, PropertyBean> embedded = embeddedContext.getValues();
		// merge local variables, step fields and constants
		for(String sourceName : embedded.keySet()) {
			PropertyBean bean = embedded.get(sourceName);
			PropertyType type = bean.getType();
			
			switch(type) {
			case CONSTANT:
				// Existing parent constants win; a constant already set is never overwritten.
				if(context.getDelocalizedValue(sourceName) != null) continue;
				context.setDelocalizedValue(sourceName, bean.getValue(), bean.getType(), bean.getDepth());
				break;
			case RGLOBALVAR:
				// Breaks out to the shared depth and rule handling below the switch.
				break;
			case PGLOBALVAR:
				// Globals from deeper than the parent stack are kept under their own name and
				// depth.
				if(bean.getDepth() > context.getStackSize()) {
					context.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
					continue;
				}
				
				// At the parent's own depth the value reaches the parent only through rules;
				// without a matching rule it is dropped.
				if(bean.getDepth() == context.getStackSize()) {
					Set<IRule> set2 = rulesBySource.get(sourceName);
					if(set2 != null) {
						for(IRule rule : set2) {
							context.setDelocalizedValue(rule.getTargetName(), bean.getValue(), rule.getTargetType());
						}
					}
				}
				continue;
			case RETURNVAR:
				// Return values go to rule targets when any match, else they become a local of the
				// same name.
				Set<IRule> set3 = rulesBySource.get(sourceName);
				if(set3 != null) {
					for(IRule rule : set3) {
						context.setDelocalizedValue(rule.getTargetName(), bean.getValue(), rule.getTargetType());
					}
					continue;
				}
				
				context.setDelocalizedValue(bean.getName(), bean.getValue(), PropertyType.LOCALVAR);
				continue;
			default:
				// all other types like parameters, should not be merged to parent
				continue;
			}

			// constants and return globals: keep as they are when not below the current stack,
			// otherwise map them by the rules, falling back to their own name
			if(bean.getDepth() >= context.getStackSize()) {
				context.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
				continue;
			}

			Set<IRule> set = rulesBySource.get(sourceName);
			if(set != null) {
				for(IRule rule : set) {
					context.setDelocalizedValue(rule.getTargetName(), bean.getValue(), rule.getTargetType());
				}
				continue;
			}

			context.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
		}

	}
	
	/**
	 * 合并嵌套服务请求上下文到父服务，在执行流的嵌套场景中使用
	 * 
	 * @param context 父服务上下文
	 * @param embeddedContext 嵌套服务上下文
	 */
	public static void mergeForward(ITransferableContext context,
			IEmbeddedContext embeddedContext) {
		
		// Unlike mergeBackward, a null embedded context throws NullPointerException here.
		Map<String, PropertyBean> embedded = embeddedContext.getValues();
		// merge local variables, step fields and constants
		for(String sourceName : embedded.keySet()) {
			PropertyBean bean = embedded.get(sourceName);
			PropertyType type = bean.getType();
			
			switch(type) {
			case CONSTANT:
			case RGLOBALVAR:
			case PGLOBALVAR:
				context.setDelocalizedValue(bean.getName(), bean.getValue(), bean.getType(), bean.getDepth());
				break;
			case PARAMVAR:
				// A parameter of the embedded service becomes a local in the target context.
				context.setDelocalizedValue(bean.getName(), bean.getValue(), PropertyType.LOCALVAR);
				break;
			default:
				// all other types like return vars etc., should not be merged to child service
				continue;
			}
		}

	}
	
	/**
	 * 将一条合并规则按源变量名加入查找集合
	 * 
	 * @param rulesBySource 按源变量名分组的规则集合
	 * @param rule 需要加入的规则
	 */
	private static void formatSingleRule(Map<String, Set<IRule>> rulesBySource, IRule rule) {
		Set<IRule> set = rulesBySource.get(rule.getSourceName());
		if(set != null) {
			set.add(rule);
		}
		else {
			// A HashSet relies on MappingRule equality by source and target name, so duplicate
			// rules collapse.
			set = new HashSet<IRule>();
			set.add(rule);
			rulesBySource.put(rule.getSourceName(), set);
		}
	}
	
	/**
	 * 为了便于查找合并规则中的源变量，对合并规则进行优化
	 * 
	 * @param rules 嵌套服务上下文需要映射到父服务的规则
	 * @return 便于查找的Map集合
	 */
	private static Map<String, Set<IRule>> formatRules(List<IRule> rules) {
		Map<String, Set<IRule>> rulesBySource = new HashMap<String, Set<IRule>>();
		if(rules != null && rules.size() > 0) {
			for(IRule rule : rules) {
				formatSingleRule(rulesBySource, rule);
			}
		}
		return rulesBySource;
	}
	
	
	/**
	 * 将临时上下文中的去本地化值同步到旧的上下文对象中
	 * 
	 * @param oldContext 旧的上下文
	 * @param tempContext 临时的、快照的上下文
	 */
	public static void mergeDelocal(ITransferableContext oldContext,
			ITransferableContext tempContext) {
		
		if(tempContext != null) {
			Map<String, String> delocalizedValues = tempContext.getDelocalizedValues();
			for(String key : delocalizedValues.keySet()) {
				// Copies the type per key from the snapshot; the depth is not carried over.
				oldContext.setDelocalizedValue(key, delocalizedValues.get(key), tempContext.getPropertyType(key));
			}
		}
		
	}
}
