/*
 * Packs a property bean or a merge rule into one int, and reads the fields back out.
 * ContextCoderDecoder stores that int as the header for each item's text. Property tokens hold
 * type, depth, name length and value length. Rule tokens put 7 in the top three bits and reuse the
 * depth field for the target type, the name field for the source-name length and the value field
 * for the target-name length. isRule picks which set of getters applies.
 */
package com.dc.esb.container.sclite.trans;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Token layout: type [3 bits] | depth [5 bits] | name_len [8 bits] | value_len [16 bits]
 */
class ContextToken {

	/**
	 * Type codes are 0 to 5 in enum order CONSTANT, LOCALVAR, PARAMVAR, RETURNVAR, PGLOBALVAR,
	 * RGLOBALVAR; any other type falls back to 0.
	 */
	static int property2Token(PropertyBean bean) {
		int type = 0;
		switch(bean.getType()) {
		case CONSTANT:
			type = 0;
			break;
		case LOCALVAR:
			type = 1;
			break;
		case PARAMVAR:
			type = 2;
			break;
		case RETURNVAR:
			type = 3;
			break;
		case PGLOBALVAR:
			type = 4;
			break;
		case RGLOBALVAR:
			type = 5;
			break;
		default:
			break;
		}
		
		// Worked example: RETURNVAR (3), depth 4, name "return" (6), value "return_value" (12)
		// gives 0x60000000 + 0x04000000 + 0x00060000 + 0x000C = 0x6406000C.
		int typeBits = (type << 29) & 0xE0000000;
		int depthBits = (bean.getDepth() << 24) & 0x1F000000;
		int nameLenBits = (bean.getName().length() << 16) & 0x00FF0000;
		int valueLenBits = bean.getValue().length();
		
		return typeBits + depthBits + nameLenBits + valueLenBits;
	}
	
	/**
	 * Type is always set to 7
	 */
	static int rule2Token(IRule rule) {
		// 7 never appears as a property type code, so it marks the token as a rule.
		int ruleType = 7;
		
		int targetType = 0;
		switch(rule.getTargetType()) {
		case CONSTANT:
			targetType = 0;
			break;
		case LOCALVAR:
			targetType = 1;
			break;
		case PARAMVAR:
			targetType = 2;
			break;
		case RETURNVAR:
			targetType = 3;
			break;
		case PGLOBALVAR:
			targetType = 4;
			break;
		case RGLOBALVAR:
			targetType = 5;
			break;
		default:
			break;
		}
		
		int typeBits = (ruleType << 29) & 0xE0000000;
		// The depth field carries the target type code here. For example, rule "aaa"→"bbb" with
		// CONSTANT gives 0xE0000000 + 0 + 0x00030000 + 3 = 0xE0030003.
		int depthBits = (targetType << 24) & 0x1F000000;
		int nameLenBits = (rule.getSourceName().length() << 16) & 0x00FF0000;
		int valueLenBits = rule.getTargetName().length();
		
		return typeBits + depthBits + nameLenBits + valueLenBits;
	}
	
	
	/**
	 * Reads the top three bits. Codes 6 and 7 are never written for properties and map to
	 * RETURNVAR.
	 */
	static PropertyType getType(int token) {
		int type = (token >> 29) & 7;
		switch(type) {
		case 0:
			return PropertyType.CONSTANT;
		case 1:
			return PropertyType.LOCALVAR;
		case 2:
			return PropertyType.PARAMVAR;
		case 3:
			return PropertyType.RETURNVAR;
		case 4:
			return PropertyType.PGLOBALVAR;
		case 5:
			return PropertyType.RGLOBALVAR;
		default:
			break;
		}
		
		return PropertyType.RETURNVAR;
	}
	
	static int getDepth(int token) {
		// Five bits, so the depth read back is 0 to 31.
		return (token >> 24) & 31;
	}
	
	static int getNameLen(int token) {
		// Eight bits, so the name length read back is 0 to 255.
		return (token >> 16) & 255;
	}
	
	static int getValueLen(int token) {
		// The low sixteen bits, so the value length read back is 0 to 65535.
		return token & 65535;
	}
	
	
	static boolean isRule(int token) {
		// The & 7 drops the sign bits that >> copies in, because a rule token is a negative int.
		int ruleType = (token >> 29) & 7;
		if(ruleType == 7) 
			return true;
		
		return false;
	}
	
	/**
	 * Reuses getDepth because rule tokens store the target type code in the depth field.
	 */
	static PropertyType getTargetType(int token) {
		int type = getDepth(token);
		switch(type) {
		case 0:
			return PropertyType.CONSTANT;
		case 1:
			return PropertyType.LOCALVAR;
		case 2:
			return PropertyType.PARAMVAR;
		case 3:
			return PropertyType.RETURNVAR;
		case 4:
			return PropertyType.PGLOBALVAR;
		case 5:
			return PropertyType.RGLOBALVAR;
		default:
			break;
		}
		
		return PropertyType.RETURNVAR;
	}
	
	static int getSourceNameLen(int token) {
		return getNameLen(token);
	}
	
	static int getTargetNameLen(int token) {
		return getValueLen(token);
	}
	
	/**
	 * Prints one property token and one rule token in binary, followed by every field decoded from
	 * them.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		Map<String, PropertyBean> values = new HashMap<String, PropertyBean>();
		PropertyBean bean = new PropertyBean("local", "local_value", PropertyType.LOCALVAR, 1);
		values.put("local", bean);
		bean = new PropertyBean("param", "param_value", PropertyType.PARAMVAR, 2);
		values.put("param", bean);
		bean = new PropertyBean("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
		values.put("pglobal", bean);
		bean = new PropertyBean("return", "return_value", PropertyType.RETURNVAR, 4);
		values.put("return", bean);
		bean = new PropertyBean("rglobal", "rglobal_value", PropertyType.RGLOBALVAR, 5);
		values.put("rglobal", bean);
		bean = new PropertyBean("constant", "constant_value", PropertyType.CONSTANT, 6);
		values.put("constant", bean);

		PropertyBean bean2 = new PropertyBean("local", "local_value", PropertyType.LOCALVAR, 1);
		values.put("local2", bean2);
		bean2 = new PropertyBean("param", "param_value", PropertyType.PARAMVAR, 2);
		values.put("param2", bean2);
		bean2 = new PropertyBean("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
		values.put("pglobal2", bean2);
		bean2 = new PropertyBean("return", "return_value", PropertyType.RETURNVAR, 4);
		values.put("return2", bean2);

		IEmbeddedContext context = new EmbeddedContext();
		for(String name : values.keySet()) {
			context.setValue(name, values.get(name));
		}
		List<IRule> rules = new ArrayList<IRule>();
		rules.add(new MappingRule("aaa", "bbb", PropertyType.CONSTANT));
		context.setMergeRules(rules);
		
		// bean2 is the last one assigned, the RETURNVAR "return" bean at depth 4.
		int token = ContextToken.property2Token(bean2);
		int token2 = ContextToken.rule2Token(rules.get(0));
		
		System.out.println(Long.toBinaryString(token));
		System.out.println(Long.toBinaryString(token2));

		System.out.println("Type: " + ContextToken.getType(token));
		System.out.println("Depth: " + ContextToken.getDepth(token));
		System.out.println("NameLen: " + ContextToken.getNameLen(token));
		System.out.println("ValueLen: " + ContextToken.getValueLen(token));
		
		System.out.println("isRule: " + ContextToken.isRule(token2));
		System.out.println("TargetType: " + ContextToken.getTargetType(token2));
		System.out.println("SourceNameLen: " + ContextToken.getSourceNameLen(token2));
		System.out.println("TargetNameLen: " + ContextToken.getTargetNameLen(token2));
		
	}
}
