/*
 * Serializes an embedded context's property beans and merge rules into one compact String, and
 * rebuilds a context from such a String. The encoded form starts with a two-char count of tokens.
 * Next come two chars for each 32-bit token that ContextToken packs, properties first and then
 * rules. Last come the raw name/value and source/target texts, joined with no separators. Decoding
 * reads every token first and then cuts the text by the lengths stored in each token, so the text
 * order must match the token order exactly.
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

public class ContextCoderDecoder {

	/**
	 * Makes two passes over the same values map and rule list: one builds the tokens and sums the
	 * text length, the other appends the text, so both passes see the entries in the same order.
	 */
	public static String encode(IEmbeddedContext context) throws ContextEncodeException {
		Map<String, PropertyBean> values = context.getValues();
		List<IRule> rules = context.getMergeRules();

		StringBuilder sb = null;

		// number of tokens: one per property plus one per rule
		int size = values.size() + (rules == null ? 0 : rules.size());
		int[] tokens = new int[size];

		int tokenIndex = 0;

		// Token block: size of tokens + each token
		int totalSize = 2 * (tokens.length + 1);

		// first fill tokens
		for(PropertyBean bean : values.values()) {
			tokens[tokenIndex++] =  ContextToken.property2Token(bean);
			totalSize += bean.getName().length() + bean.getValue().length();
		}

		if(rules != null) {
			for(IRule rule : rules) {
				tokens[tokenIndex++] = ContextToken.rule2Token(rule);
				totalSize += rule.getSourceName().length() + rule.getTargetName().length();
			}
		}

		// Capacity example: one property "local"/"local_value" plus rule "aaa"/"bbb" gives 2
		// tokens, so 2*(2+1)=6 header chars plus 5+11+3+3=22 text chars, 28 in total.
		sb = new StringBuilder(totalSize);

		// Each int is split into its high and low 16 bits as two chars; the count comes first so
		// decode knows how many token pairs follow.
		sb.append(highChar(size)).append(lowChar(size));
		for(int i = 0; i < tokens.length; i++)
			sb.append(highChar(tokens[i])).append(lowChar(tokens[i]));

		// Text must be appended in the same order as the tokens above, or decode would slice names
		// and values at the wrong offsets.
		for(PropertyBean bean : values.values()) {
			sb.append(bean.getName()).append(bean.getValue());
		}

		if(rules != null) {
			for(IRule rule : rules) {
				sb.append(rule.getSourceName()).append(rule.getTargetName());
			}
		}

		return sb.toString();
	}

	/**
	 * Inverse of encode. It expects at least two chars and reads offsets forward, so each token's
	 * lengths must match the text that follows.
	 */
	public static IEmbeddedContext decode(String data) throws ContextDecodeException {
		// The first char pair holds the token count; an empty string fails here with a
		// StringIndexOutOfBoundsException.
		int tokenLen = decodeNum(data.charAt(0), data.charAt(1));
		IEmbeddedContext context = new EmbeddedContext();
		int offset = 2;

		int[] tokens = new int[tokenLen];

		// first decode all tokens
		for(int i = 0; i < tokenLen; i++) {
			tokens[i] = decodeNum(data.charAt(offset), data.charAt(offset + 1));
			offset += 2;
		}

		List<IRule> rules = null;
		// Tokens are consumed in stored order and each one advances offset past its own text, so
		// properties and rules come back in the order encode wrote them.
		for(int token : tokens) {
			if(ContextToken.isRule(token)) {
				if(rules == null) {
					rules = new ArrayList<IRule>();
					// The rule list is created and attached on the first rule token only; with no
					// rule tokens the context keeps whatever rule list a new EmbeddedContext
					// starts with.
					context.setMergeRules(rules);
				}
				PropertyType type = ContextToken.getTargetType(token);
				int sourceNameLen = ContextToken.getSourceNameLen(token);
				String sourceName = data.substring(offset, offset + sourceNameLen);
				offset += sourceNameLen;
				int targetNameLen = ContextToken.getTargetNameLen(token);
				String targetName = data.substring(offset, offset + targetNameLen);
				offset += targetNameLen;

				IRule rule = new MappingRule(sourceName, targetName, type);
				rules.add(rule);
			}
			else {
				PropertyType type = ContextToken.getType(token);
				int depth = ContextToken.getDepth(token);
				int nameLen = ContextToken.getNameLen(token);
				String name = data.substring(offset, offset + nameLen);
				offset += nameLen;
				int valueLen = ContextToken.getValueLen(token);
				String value = data.substring(offset, offset + valueLen);
				offset += valueLen;

				// Beans are keyed by their decoded name, so two properties with the same name
				// leave only the later one.
				context.setValue(name, new PropertyBean(name, value, type, depth));
			}
		}

		return context;
	}

	private static int decodeNum(char c1, char c2) {
		// Rebuilds the int from two chars. For example, chars 0x6406 and 0x000C become 0x64060000
		// + 0x000C = 0x6406000C.
		return ((c1 << 16) & 0xFFFF0000) + c2;
	}

	private static char highChar(int i) {
		return (char) (i >> 16);
	}

	private static char lowChar(int i) {
		return (char) i;
	}

	/**
	 * Benchmark: builds twelve properties and one rule, then runs a million encode/decode round
	 * trips and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		Map<String, PropertyBean> values = new HashMap<String, PropertyBean>();
		PropertyBean bean = new PropertyBean("local", "local_value", PropertyType.LOCALVAR, 1);
		values.put("local", bean);
		bean = new PropertyBean("param", "param_value", PropertyType.PARAMVAR, 2);
		values.put("param", bean);
		bean = new PropertyBean("pglobal", "pglobal_value", PropertyType.PGLOBALVAR, 3);
		values.put("pglobal", bean);
		bean = new PropertyBean("return", "中文", PropertyType.RETURNVAR, 4);
		values.put("return", bean);
		bean = new PropertyBean("rglobal", "rglobal_value", PropertyType.RGLOBALVAR, 5);
		values.put("rglobal", bean);
		bean = new PropertyBean("constant", "constant_value", PropertyType.CONSTANT, 6);
		values.put("constant", bean);

		PropertyBean bean2 = new PropertyBean("local2", "local_value", PropertyType.LOCALVAR, 1);
		values.put("local2", bean2);
		bean2 = new PropertyBean("param2", "param_value", PropertyType.PARAMVAR, 2);
		values.put("param2", bean2);
		bean2 = new PropertyBean("pglobal2", "pglobal_value", PropertyType.PGLOBALVAR, 3);
		values.put("pglobal2", bean2);
		bean2 = new PropertyBean("return2", "return_value", PropertyType.RETURNVAR, 4);
		values.put("return2", bean2);
		bean2 = new PropertyBean("rglobal2", "rglobal_value", PropertyType.RGLOBALVAR, 5);
		values.put("rglobal2", bean2);
		bean2 = new PropertyBean("constant2", "constant_value", PropertyType.CONSTANT, 6);
		values.put("constant2", bean2);

		IEmbeddedContext context = new EmbeddedContext();
		for(String name : values.keySet()) {
			context.setValue(name, values.get(name));
		}
		List<IRule> rules = new ArrayList<IRule>();
		rules.add(new MappingRule("aaa", "bbb", PropertyType.CONSTANT));
		context.setMergeRules(rules);

		String encoded = ContextCoderDecoder.encode(context);
		
		int count = 1000000;
		long start = System.currentTimeMillis();
		while(count-- > 0) {
			encoded = encode(context);
			decode(encoded);
		}
		long end = System.currentTimeMillis();
		
		System.out.println("Time cost: " + (end-start) + " ms!");
	}
}
