/*
 * Decides whether a message matches a boolean BeanShell expression written with ${name}
 * placeholders. paramsIndexes is a comma-separated list giving, in order, where each distinct
 * placeholder's value comes from: a context bean or the message SDO. setExpression and
 * setParamsIndexes must be called before loadVars, which parses both. loadVars must run before
 * matches, except for the literal expressions "true" and "false".
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SDODispose implements Predicate<ExchangeMessage> {
	private String  paramsIndexes;
	private String expression;
	private static final String regexLeft = "\\$\\{";
	private static final String regexMiddle = "(\\w(_*|\\d*))+";
	private static final String regexRight = "\\}";
	private static final String  patten = regexLeft + regexMiddle + regexRight;	

	/**
	 * Matches ${name} where name is made of word characters, such as ${a} or ${amt_1}.
	 */
	private Pattern p = Pattern.compile(patten);
	
	private static String WH = "?";
	private static String PATH = "path";
	private static String EQUAL = "=";
	private static String from = "from";
	private static String context = "context";
	private static String sdo = "sdo";
	private static String m = ":";
	private static String pp = PATH + EQUAL;
	private List<HeaderInfo> vals;
	private List<String> params;
	public void loadVars() {
		this.params = this.getParameters(this.expression);
		this.vals = this.getValues();
	}

	@Override
	public Boolean matches(ExchangeMessage exchangeMessage) {
		try {
			// Literal "true" and "false" are answered directly, without evaluating or needing
			// loadVars.
			if ("true".equals(this.expression)) {
				return true;
			}
			if ("false".equals(this.expression)) {
				return false;
			}
			Object value = evaluate(exchangeMessage);
			if (value instanceof Boolean)
				return (Boolean) value;
			if (value instanceof String) {
				if ("true".equals(value))
					return true;
				if("false".equals(value))
					return false;
			}
			return value != null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Object evaluate(ExchangeMessage exchangeMessage) throws Exception {
		if (null == this.expression || this.expression.length() <= 0 || null == exchangeMessage){
			throw new Exception("验证表达式变量的个数与实际个数不符");
		}
		// Placeholders are deduplicated, so "${a}&&${a}" needs exactly one source. A source entry
		// that starts with neither context nor sdo is dropped, which makes the counts differ.
		if(params.size()!=vals.size()){
			throw new Exception("验证表达式变量的个数与实际个数不符");
		}
		Map<String,Object> ps = new HashMap<String,Object>();
		// The i-th distinct placeholder, in order of first appearance, takes its value from the
		// i-th source entry.
		for(int i=0;i<params.size();i++){
			ps.put(params.get(i), disposeObject(exchangeMessage,vals.get(i)));
		}

		try {
			Object result= EvalTool.eval( ps,this.getEvalHeader( expression )) ;
			if(! (result instanceof Boolean)) throw new Exception("验证表达返回类型不是布尔类型") ;
			return Boolean.valueOf( result.toString() ) ;
		} catch (Exception e) {
			throw e;
		} 
	}
	
	
	
	
	public String getParamsIndexes() {
		return paramsIndexes;
	}

	public void setParamsIndexes(String paramsIndexes) {
		this.paramsIndexes = paramsIndexes;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression.trim();
	}

	/**
	 * Returns the distinct placeholder names in order, so "${a}+${b}+${a}" gives [a, b].
	 */
	public List<String> getParameters(String myheader) {
		List<String> params = new ArrayList<String>(0);
		Matcher m = p.matcher(myheader);
		while (m.find()) {
			String val = m.group();
			val = val.replaceAll(SDODispose.regexLeft, "");
			val = val.replaceAll(SDODispose.regexRight, "");
			if(!params.contains(val))
				params.add(val);
		}
		return params;
	}
	/**
	 * Strips the ${ } wrappers so the names become plain BeanShell variables; "${a}.length()>0"
	 * becomes "a.length()>0".
	 */
	public String getEvalHeader(String myheader){
		Matcher m = p.matcher(myheader);
		String result = myheader;
		while (m.find()) {
			String val = m.group();
			val = val.replaceAll(SDODispose.regexLeft, "");
			val = val.replaceAll(SDODispose.regexRight, "");
			result = result.replaceAll(regexLeft+val+regexRight, val);
		}
		return result;
	}
	/**
	 * Parses each source entry. "context:A?path=c/d/e" gives origin context, key A and path c/d/e.
	 * "context:A" gives key A and no path. "sdo?path=a/b/c" gives origin sdo and path a/b/c. The
	 * path is everything after the first "=".
	 */
	private List<HeaderInfo> getValues(){
		List<HeaderInfo> values = new ArrayList<HeaderInfo>(0);
		if(paramsIndexes!=null && paramsIndexes.length()>0){
			String[] vals = paramsIndexes.split(",");
			for(String val:vals){
				HeaderInfo hinfo = null;
				String from = null;
				String proxyKey = null;
				String xpath = null;
				if(val.startsWith( context )){
					from = context;
					if(val.indexOf(m)>0){
						if(val.indexOf(WH)>0){
							proxyKey = val.substring(val.indexOf(m)+1,val.indexOf(WH));
						
							if(val.indexOf(pp)>0 && !val.endsWith(pp))
								xpath  = val.substring(val.indexOf(EQUAL)+1);
						}else
							proxyKey = val.substring(val.indexOf(m)+1);	
							
					}
				}else if(val.startsWith( sdo )){
					from = sdo;
					if(val.indexOf(WH)>0 && val.indexOf(pp)>0 && !val.endsWith( pp ) ) xpath  = val.substring(val.indexOf(EQUAL)+1);
				}
				if(from!=null){
					hinfo = new HeaderInfo(from, proxyKey, xpath);
					values.add(hinfo);
				}
			}
		}
		return values;		
	}
	
	/**
	 * A context source with a path reads the bean "key@path", for example "A@c/d/e"; without a
	 * path it reads the bean "key". An sdo source with a path returns that path's value from the
	 * message data, and without one returns the whole data object.
	 */
	public Object disposeObject(ExchangeMessage exchangeMessage,HeaderInfo  varpath) throws Exception{
		try{
			//处理变量
			if(varpath.getFrom().equals( context ) ){
				if(varpath.getProxyKey()!=null){
					if(varpath.getXpath() != null){
						StringBuffer sdopath = new StringBuffer();
						sdopath.append(varpath.getProxyKey()).append("@").append(varpath.getXpath());
						return ((ContainerExchangeMessage)exchangeMessage).getBean(sdopath.toString()).getValue();
					}else{
						return ((ContainerExchangeMessage)exchangeMessage).getBean(varpath.getProxyKey()).getValue();
					}
				}else{
					throw new RuntimeException("验证表达式信息填写有误,请仔细确认");
				}
			}else if(varpath.getFrom().equals( sdo)){
				if(varpath.getXpath() != null){
					IServiceDataObject sdo =((ContainerExchangeMessage)exchangeMessage).getData();
					return sdo.get(varpath.getXpath());
				}else{
					return ((ContainerExchangeMessage)exchangeMessage).getData();
				}
			}
			else{
				throw new RuntimeException("验证表达式信息填写有误,请仔细确认");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Parses a two-variable sample with one context source and one sdo source, then prints the
	 * object.
	 */
	public static void main(String... strings){
		try{
			SDODispose d = new SDODispose();
			d.setExpression("(${a}.toString()+${b}.toString()).length()>0");
			d.setParamsIndexes("context:A?path=c/d/e,sdo?path=a/b/c");
			d.loadVars();
			System.out.println(d);
		}catch( Exception e ){
			e.printStackTrace();
		}
	}
}
