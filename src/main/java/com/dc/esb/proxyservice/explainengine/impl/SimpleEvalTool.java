/*
 * Evaluates simple string-equality conditions against a map of parameters and returns a Boolean.
 * The static eval entry point hands off to an IEvalTool chosen once, when the class loads. That is
 * either the class named by the "expr.impl" configuration property or the built-in InnerEvalTool.
 * InnerEvalTool's evulate splits on "||" and then on "&&", and then compares one quoted literal
 * with one "$"-named parameter in each term.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.renribex.impls.esb.ESBConfig;

import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

public class SimpleEvalTool {
	private static IEvalTool impl;
	static {
		// The implementation is fixed when the class is first initialised, so later changes to
		// "expr.impl" do not affect it.
		String implClazz = ESBConfig.getConfig().getProperty("expr.impl");
		if (implClazz == null) {
			impl = new InnerEvalTool();
		} else {
			try {
				// The named class must implement IEvalTool and have an accessible no-argument
				// constructor.
				impl = (IEvalTool) Class.forName(implClazz).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Default evaluator. It keeps no fields, so the one shared instance serves every call.
	 */
	static class InnerEvalTool implements IEvalTool {
		private static final String EXPR_EQUALS = ".equals";
		private static final String EXPR_IS_A = "==";
		private static final String EXPR_AND = "&&";
		private static final String EXPR_OR = "||";
		private static final String EXPR_RIGHT_SMALL_BRACKET = "(";
		private static final String EXPR_LEFT_SMALL_BRACKET = ")";
		
		public InnerEvalTool() {}
		
		/**
		 * Compares the literal with the first value the map's iterator yields, not with a value
		 * looked up by name. For "$var1.equals(\"VALUE\")" the second token is "(\"VALUE\")";
		 * dropping its first two and last two characters gives VALUE.
		 */
		public Object eval(Map<String, Object> ps, String express) {

			// The whole ".equals" word is swapped for a single separator character before
			// tokenizing, so letters inside a value do not split it.
			StringTokenizer st = new StringTokenizer(express.replace(EXPR_EQUALS, "\0"), "\0");
			// A leading "!" negates the result. With an empty map the comparison is false, so a
			// negated expression then yields true.
			boolean isRevs = (express != null) ? (express.trim().charAt(0) == '!') : false;
			if (st.hasMoreTokens()) {
				String p1 = st.nextToken().trim(), p2 = st.nextToken();
				if (p1.indexOf('$') >= 0) { /* 参数传递：$var1.equals("VALUE") */
					int index = isRevs ? 2 : 1;
					boolean ret = false;
					if(ps.values().iterator().hasNext()){
						ret = p2.trim().substring(2, p2.trim().length() - 2).equals(ps.values().iterator().next());
					}else{
						ret = false;
					}
					
					return isRevs ? (!ret) : ret;
				} else { /* 参数传递：“VALUE”.equals($var1) */
					int index = isRevs ? 2 : 1;
					boolean ret = false;
					if(ps.values().iterator().hasNext()){
						// For "\"VALUE\".equals($var1)" the start index is 1, or 2 when "!" comes
						// before the quote, and the closing quote is dropped, leaving VALUE.
						ret = p1.substring(index, p1.length() - 1).equals(ps.values().iterator().next());
					}else{
						ret = false;
					}
					
					return isRevs ? (!ret) : ret;
				}

			}

			return new Boolean(false);
		}

		/**
		 * 示例类型1: "LAN".equals($cdtRvcFlag)
		 * 示例类型2: $cdtRvcFlag.equals("LAN")
		 * @param ps
		 * @param express
		 * @return
		 */
		public Boolean doEquals(Map<String, Object> ps, String express) {
			// Handles the same two forms as eval but without "!" handling, and again matches
			// against the map's first value rather than the named parameter.
			StringTokenizer st = new StringTokenizer(express.replace(EXPR_EQUALS, "\0"), "\0");
			if (st.hasMoreTokens()) {
				String p1 = st.nextToken(), p2 = st.nextToken();
				if (p1.indexOf('$') >= 0) { /* 参数传递：$var1.equals("VALUE") */
					if(ps.values().iterator().hasNext()){
						return p2.trim().substring(2, p2.trim().length() - 2)
							.equals(ps.values().iterator().next());
					}else{
						return false;
					}
				} else { /* 参数传递：“VALUE”.equals($var1) */
					boolean ret = false;
					if(ps.values().iterator().hasNext()){
						ret = p1.substring(1, p1.length() - 1).equals(ps.values().iterator().next());
					}else{
						ret = false;
					}
					
					return ret;
				}

			}

			return new Boolean(false);
		}

		private Stack<String> parseExpress(String express) {
			return null;
		}

		@Override
		public <T> T evulate(String express, Map<String, Object> ps, Class<T> resultType) {
			// "||" binds loosest. "a||b&&c" splits into "a" and "b&&c", each part re-enters this
			// method, and the "&&" is handled on the second pass.
			if (express.contains(EXPR_OR)) {
				String[] result = express.split("\\|\\|");
				boolean ret = false;
				for (String term : result) {
					// Java's short-circuit "||" skips evaluating later terms once one is true.
					ret = ret || evulate(term, ps, Boolean.class).booleanValue();
				}
				return (T) new Boolean(ret);
			} else if (express.contains(EXPR_AND)) {
				// Only the first two "&&" parts are combined, and each goes straight to the
				// single-comparison evaluator.
				String[] result = express.split(EXPR_AND);
				return (T) new Boolean(
						evulate(result[0], ps) && evulate(result[1], ps));
			}

			return (T) new Boolean(evulate(express, ps));
		}

		private String[] spliteExpression(String express, String splitFlag) {
			String[] result = express.split(splitFlag);

			return result;
		}

		/**
		 * 调用逻辑比较算法，解析逻辑表达式
		 * @param express --  {"LAN".equals($cdtRvcFlag)||$cdtRvcFlag.equals("WAN")} 
		 *               || 前后的内容分别解析，最终逻辑结果的运算方式为||
		 *              前后内容与{"LAN".equals($cdtRvcFlag)}具有相同的结构，可能还含有
		 *              $var.equals("value")或"value".equals($var)的情况 
		 * @return 逻辑比较后结果 -- Boolean
		 */
		private boolean evulate(String express, Map<String, Object> ps) {
			// Splits around ".equals". Text without it yields one token and evaluates to false.
			String[] tokens = express.trim().split(EXPR_EQUALS);
			boolean isRevs = (express != null) ? (express.trim().charAt(0) == '!') : false;
			if (tokens.length > 1) {
				// p2 is the argument with its parentheses removed. For "\"LAN\".equals($flag)", p1
				// is "\"LAN\"" and p2 is "$flag". For "$flag.equals(\"LAN\")", p1 is "$flag" and
				// p2 is "\"LAN\"".
				String p1 = tokens[0], p2 = tokens[1].substring(1,
						tokens[1].length() - 1);
				
				// This branch handles the literal-first form, chosen when the argument holds no
				// quote. The literal is compared with ps.get(p2), so map keys keep their "$"
				// prefix.
				if (p1.indexOf('$') <= 0 && p2.indexOf('"') < 0) {
					int index = isRevs ? 2 : 1;
					boolean ret = false;
					// Any non-empty map allows the lookup. A missing key gives null, and equals
					// returns false for it.
					if(ps.values().iterator().hasNext()){
						// Plain "\"LAN\"" uses index 1 and negated "!\"LAN\"" uses index 2, so
						// both give LAN.
						ret = p1.substring(index, p1.length() - 1).equals(ps.get(p2));
					}else{
						ret = false;
					}
					
					return new Boolean(isRevs ? (!ret) : ret);
				} else {
					int index = isRevs ? 2 : 1;
					boolean ret = false;
					if(ps.values().iterator().hasNext()){
						// The parameter name is p1 from index 0, or from index 1 to skip a leading
						// "!", so "!$flag" looks up "$flag". The literal's quotes are stripped
						// from p2.
						ret = p2.substring(1, p2.length() - 1).equals(ps.get(p1.substring(index - 1)));
					}else{
						ret = false;
					}
					
					return new Boolean(isRevs ? (!ret) : ret);
				}

			} else {
				return new Boolean(false);
			}
		}

	}

	/**
	 * Always requests a Boolean result, which callers receive typed as Object.
	 */
	public static Object eval(Map<String, Object> ps, String express) {
		return impl.evulate(express, ps, Boolean.class);
	}

}
