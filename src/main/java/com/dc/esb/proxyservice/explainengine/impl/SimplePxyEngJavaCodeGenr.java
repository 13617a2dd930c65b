/*
 * Turns a parsed proxy-service definition tree into the source text of a Java class that
 * implements IProxyService. A constructor parses the XML into the root node. genJavaCode then
 * writes the package, the imports and each generated member in a fixed order into an in-memory
 * stream and returns the result as a string. doGen walks the tree to build the body of doProxy,
 * and traversalAndWriteForce walks it again to gather force-execute handlers of thread-called
 * services into doForceService. writeLine sets the indentation from the braces in each line, and
 * shared counters and stacks keep generated variable names distinct and mark code that lies inside
 * force-execute branches.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyConditionNode;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.dom4j.DocumentException;

/**
 * Package-private; each instance holds one parsed definition plus the output state that generation
 * uses.
 */
class SimplePxyEngJavaCodeGenr {

	private static  MyLog log = MyLogHelper.getFactory().getLog(SimplePxyEngJavaCodeGenr.class);

	/**
	 * Package of the generated class. setGenPackage replaces it, and a null or blank value makes
	 * writePackage emit no package line.
	 */
	private String genPackage = "com.dc.branch.container.service.proxy.impl.proxyengines";

	/**
	 * Used as the generated class name and inside its log messages and Javadoc, so it has to be a
	 * valid Java identifier.
	 */
	private String proxyName = null;

	private IProxyNode root = null;

	/**
	 * Receives all generated text; genJavaCode creates it fresh and doWrite and writeLine fill it.
	 */
	private OutputStream out = null;

	/**
	 * Each entry is the whole indentation string for one depth, so peek gives the current indent
	 * and size gives the depth. writeService also uses the size to name its catch variables.
	 */
	private Stack<String> tabStack = null;

	/**
	 * Only its size matters. It is non-empty while the children of a force-execute branch are
	 * generated, which makes writeService emit callForceService and log failures instead of
	 * rethrowing them.
	 */
	private Stack<Object> forceExe = new Stack<Object>();

	/**
	 * Parses the XML at once, so a malformed definition fails here with a ProxyException and not
	 * later in genJavaCode.
	 */
	SimplePxyEngJavaCodeGenr(String proxyName, String strXML)
			throws ProxyException {
		init(proxyName, strXML);
	}

	SimplePxyEngJavaCodeGenr(String proxyName, InputStream xmlIn)
			throws ProxyException {
		init(proxyName, xmlIn);
	}

	/**
	 * Takes effect only for genJavaCode calls made afterwards, because writePackage reads the
	 * field at generation time.
	 */
	void setGenPackage(String genPackage) {
		this.genPackage = genPackage;
	}

	private void init(String proxyName, String strXML) throws ProxyException {
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(strXML.getBytes());
			init(proxyName, in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void init(String proxyName, InputStream xmlIn)
			throws ProxyException {
		try {
			this.proxyName = proxyName;
			// Every generation method later reads this tree. The helper prints it only when debug
			// logging is on.
			root = SimpleProxyServiceHelper.getInstance().parseProxyFile(xmlIn);

			if (log.isDebugEnabled()) {
				SimpleProxyServiceHelper.getInstance().printProxyNode(root);
			}
		} catch (DocumentException e) {
			String errorMsg = "解析失败,生成JAVA代码时,解析代理文件输入流失败";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
					errorMsg, e, log);
		} catch (Exception e) {
			String errorMsg = "生成代理服务JAVA代码失败";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
					errorMsg, e, log);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * The call order fixes the order of members in the generated class. out and tabStack are
	 * recreated on each call, but conditonCount, isFirstForceService and forceExe are fields that
	 * keep their values between calls.
	 */
	String genJavaCode() throws ProxyException {
		try {
			out = new ByteArrayOutputStream();
			tabStack = new Stack<String>();
			writePackage();
			writeImport();
			// The class's opening brace pushes one indent level, which the closing brace from
			// writeClassEnd pops.
			writeClassStart();
			writeVariable();
			writeMethodInvoke();
			writeMethodDoProxy();
			writeMethodCallService();
			writeMethodCallForceService();
			writeMethodDoForceService();
			writeMethodDoService();
			writeMethodGetValue();
			writeMethodStart();
			writeMethodStop();
			writeMethodIsStartted();
			writeClassEnd();

			// Decodes with the default charset, which matches the getBytes calls in writeLine and
			// doWrite.
			return out.toString();
		} catch (Exception e) {
			String errorMsg = "生成代理服务JAVA代码失败";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
					errorMsg, e, log);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Emits doProxy, whose body is the whole tree rendered by doGen. Every step reads and
	 * reassigns the generated local ret, which starts as the input data.
	 */
	private void writeMethodDoProxy() throws IOException, ProxyException {
		writeLine("/**");
		writeLine(" * 执行代理服务逻辑方法");
		writeLine(" */");
		writeLine("private IServiceDataObject doProxy(IServiceDataObject data,IBaseContext context) throws ProxyException");
		writeLine("{");
		writeLine("IServiceDataObject ret = data;");
		doGen(root);
		writeLine("return ret;");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Any other node type emits nothing. Within a pipeline, child order becomes the order of the
	 * generated statements.
	 */
	private void doGen(IProxyNode node) throws IOException, ProxyException {
		switch (node.getNodeType()) {
		case 1: // pipeline
			List<IProxyNode> children = node.getChildren();
			int size = children == null ? 0 : children.size();
			for (int i = 0; i < size; i++) {
				IProxyNode child = children.get(i);
				doGen(child);
			}
			break;
		case 2: // service
			writeService(node);
			break;
		case 4: // when
			doWhen(node);
			break;
		case 16: // while
			doWhile(node);
			break;
		default:
			break;
		}
	}

	/**
	 * Children are expected as [condition header, body]. Index 0 must be an IProxyConditionNode
	 * with paramsIndexes, express and a condition map, and index 1 is the loop body.
	 */
	private void doWhile(IProxyNode node) throws IOException, ProxyException {
		List<IProxyNode> children = node.getChildren();
		IProxyNode myHeader = children.get(0);
		IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
		// 输出表达式
		writeLine("log.info(\"判断循环条件：" + myHeader.getProperty("paramsIndexes")
				+ " 的表达式：" + String.valueOf(myHeader.getProperty("express")).replaceAll("\"", "\\\\\"")
				+ "\");");
		// The check comes after the log statement is written, which is why String.valueOf shields
		// the quote escaping from a null expression.
		if (myHeader.getProperty("express") == null) {
			String errMsg = "参数:"
				+ myHeader.getProperty("paramsIndexes") + " 的表达式不能为空";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
				errMsg, null, log);
		}
		
		else {
			conditonCount++;
			// myCount keeps this loop's number because generating the body can raise conditonCount
			// for nested conditions. The re-evaluation at the end of the loop must still use this
			// loop's variable names.
			int myCount = conditonCount;
			Map<String, String> cMap = cNode.getConditionMap();
			Iterator<String> itr = cMap.keySet().iterator();
			List<String> reuseVars = new ArrayList<String>();
			// Each condition-map entry becomes a local named key plus counter, read through the
			// generated getValue; e.g. key x with counter 2 gives Object x2 = getValue(...). The
			// assignment text is kept so it can be replayed without its type at the end of each
			// iteration.
			while (itr.hasNext()) {
				String key = itr.next();
				String str = key + conditonCount + " = getValue(\""
						+ myHeader.getProperty("paramsIndexes") + "\" , \""
						+ cMap.get(key) + "\" , ret,context" + " );";
				writeLine("Object " + str);
				reuseVars.add(str);
			}
			writeLine("boolean result" + conditonCount + " = "
					+ genExpress(myHeader.getProperty("express"), conditonCount)
					+ " ;");
			// The loop tests a boolean computed once before entry; it changes only through the
			// re-read and re-evaluation written after the body.
			writeLine("while(result" + conditonCount + " )");
			writeLine("{");
			doGen(children.get(1));
			// Replaying the assignments refreshes the condition values from ret, which the service
			// calls in the body may have replaced.
			if (reuseVars != null) {
				for (String item : reuseVars) {
					writeLine(item);
				}
			}
			writeLine("result" + myCount + " = "
					+ genExpress(myHeader.getProperty("express"), myCount)
					+ " ;");
			writeLine("}");
			writeLine("");
		}
	}

	/**
	 * Wraps one service call in a try/catch whose catch body holds the node's force-execute
	 * children.
	 */
	private void writeService(IProxyNode node) throws IOException,
			ProxyException {
		writeLine("//执行服务:" + node.getServiceID());
		writeLine("try{");
		// 调用服务
		if (forceExe.size() > 0) {
			writeLine("ret = callForceService( ret , context , \""
					+ node.getServiceID() + "\" , "
					+ "true".equalsIgnoreCase(node.getProperty("threadCall"))
					+ " );");
		} else {
			writeLine("ret = callService( ret , context , \""
					+ node.getServiceID() + "\" , "
					+ "true".equalsIgnoreCase(node.getProperty("threadCall"))
					+ " );");
		}
		// Naming the exception e plus the depth keeps names distinct when a force branch nests
		// another try/catch one level deeper. For example, a service directly in doProxy catches
		// e3 and a service in its force branch catches e4.
		writeLine("}catch(ProxyException e" + tabStack.size() + " ){");
		forceExe.push(new Object());
		List<IProxyNode> forceChildren = node.getForceExcecuteNode();
		for (int i = 0; i < forceChildren.size(); i++) {
			IProxyNode child = forceChildren.get(i);
			doGen(child);
		}
		forceExe.pop();
		// Only the outermost service rethrows, so its failure still aborts doProxy after its
		// handlers ran. Failures inside a force branch are printed and logged, and the generated
		// code goes on with the next step.
		if (forceExe.size() == 0) {
			writeLine("throw e" + tabStack.size() + ";");
		} else {
			writeLine("e" + tabStack.size() + ".printStackTrace();");
			writeLine("log.error(\"强制服务：" + node.getServiceID()
					+ " 调用失败\", e" + tabStack.size() + ");");
		}
		writeLine("}");
		writeLine("");
	}

	/**
	 * Shared by doWhen and doWhile and never reset, so every condition in one generated class gets
	 * its own number and its variables do not clash.
	 */
	private int conditonCount = 0;

	/**
	 * Same header and body layout as doWhile, but the condition is evaluated once and guards a
	 * single if block that holds the body from doGen.
	 */
	private void doWhen(IProxyNode node) throws IOException, ProxyException {
		List<IProxyNode> children = node.getChildren();
		IProxyNode myHeader = children.get(0);
		IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
		// 输出表达式
		writeLine("log.info(\"判断分支条件：" + myHeader.getProperty("paramsIndexes")
				+ " 的表达式：" + String.valueOf(myHeader.getProperty("express")).replaceAll("\"", "\\\\\"")
				+ "\");");
		if (myHeader.getProperty("express") == null) {
			String errMsg = "参数:"
				+ myHeader.getProperty("paramsIndexes") + " 的表达式不能为空";
			ProxyException.setErrorCodeAndThrow("ESB-E-000004",
				errMsg, null, log);
		}
		else {
			// Incremented before the variables are declared, so the names written here and the
			// result variable share the new number.
			conditonCount++;
			Map<String, String> cMap = cNode.getConditionMap();
			Iterator<String> itr = cMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				writeLine("Object " + key + conditonCount + " = getValue(\""
						+ myHeader.getProperty("paramsIndexes") + "\" , \""
						+ cMap.get(key) + "\" , ret ,context);");
			}
			writeLine("boolean result" + conditonCount + " = "
					+ genExpress(myHeader.getProperty("express"), conditonCount)
					+ " ;");
			writeLine("if( result" + conditonCount + " )");
			writeLine("{");
			doGen(children.get(1));
			writeLine("}");
			writeLine("");
		}
	}

	/**
	 * Replaces each ${...} placeholder with a one-letter name followed by post; a repeated
	 * placeholder reuses the name from its first appearance. For example, ${x}>1 && ${y}<${x} with
	 * post 3 becomes (a3>1 && b3<a3).
	 */
	private String genExpress(String expr, int post) {
		int count = 0;
		char paramName = 'a';
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		int idxEnd = -1;
		String curStr = expr;
		int idxStr = curStr.indexOf("$");

		HashMap<String, Integer> varMap = new HashMap<String, Integer>();
		// A $ with no later } ends the scan, and the remaining text, including that $, is copied
		// unchanged. An expression with no $ is only wrapped in parentheses.
		while (idxStr != -1) {
			idxEnd = curStr.indexOf("}", idxStr);
			if (idxEnd == -1) {
				break;
			}
			sb.append(curStr.substring(0, idxStr));
			// The key keeps the leading ${ but not the closing brace, which the substring after
			// idxEnd drops.
			String key = curStr.substring(idxStr, idxEnd);
			if (!varMap.containsKey(key)) {
				// The letter is 'a' plus the placeholder's position among all placeholders seen so
				// far, repeats included. The map stores the letter as its char code.
				varMap.put(key, paramName + count);
				sb.append((char) (paramName + count));
			} else {
				sb.append((char) varMap.get(key).intValue());
			}
			// post is the condition number, which matches the suffix doWhen and doWhile give the
			// variables from the condition map.
			sb.append(post);
			curStr = curStr.substring(idxEnd + 1);
			idxStr = curStr.indexOf("$");
			count++;
		}
		sb.append(curStr);
		sb.append(")");
		return sb.toString();
	}

	private String getEvalHeader(String myheader) {
		return myheader.replaceAll("[${]", "").replaceAll("[}]", "").replaceAll(
				"\"", "\\\\\"");
	}

	private void writeClassEnd() throws IOException {
		writeLine("}");
	}

	/**
	 * Chooses between if and else if in writeForceServiceContent so all branches form one chain.
	 * The first branch sets it to false, and nothing resets it.
	 */
	private boolean isFirstForceService = true;

	/**
	 * Emits doForceService, which the generated doService calls from its worker thread when an
	 * asynchronous call fails. It picks the failed service's handlers by name and returns ret.
	 */
	private void writeMethodDoForceService() throws IOException, ProxyException {

		writeLine("/**");
		writeLine(" * 异步调用服务的强制执行服务");
		writeLine(" */");
		writeLine("private IServiceDataObject doForceService( IServiceDataObject data , IBaseContext context , String serviceName )");
		writeLine("{");
		writeLine("IServiceDataObject ret = data;");
		traversalAndWriteForce(root);

		writeLine("return ret;");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Collects force-execute handlers for thread-called services, including ones nested in force
	 * branches and when or while bodies, into doForceService.
	 */
	private void traversalAndWriteForce(IProxyNode node) throws IOException,
			ProxyException {
		switch (node.getNodeType()) {
		case 1: // pipeline
			List<IProxyNode> children = node.getChildren();
			int size = children == null ? 0 : children.size();
			for (int i = 0; i < size; i++) {
				IProxyNode child = children.get(i);
				traversalAndWriteForce(child);
			}
			break;
		case 2: // service
			List<IProxyNode> forceChildren = node.getForceExcecuteNode();
			// Only thread-called services with at least one handler get a branch, because
			// synchronous failures are handled by the catch blocks already in doProxy.
			if ("true".equalsIgnoreCase(node.getProperty("threadCall"))) {
				if (forceChildren != null && forceChildren.size() > 0) {
					writeForceServiceContent(node);
				}
			}
			// Handlers are searched too, so a thread-called service inside a force branch gets its
			// own branch.
			for (int i = 0; i < forceChildren.size(); i++) {
				traversalAndWriteForce(forceChildren.get(i));
			}
			break;
		case 4: // when
			// Only the body at index 1 is searched; the header at index 0 is skipped.
			children = node.getChildren();
			traversalAndWriteForce(children.get(1));
			break;
		case 16: // while
			children = node.getChildren();
			traversalAndWriteForce(children.get(1));
			break;
		}
	}

	/**
	 * Writes one branch of doForceService. The node's handlers go through doGen with forceExe
	 * pushed, so the services inside them use callForceService and log their own failures.
	 */
	private void writeForceServiceContent(IProxyNode node) throws IOException,
			ProxyException {

		if (this.isFirstForceService) {
			this.isFirstForceService = false;
			writeLine("if(\"" + node.getServiceID()
					+ "\".equals(serviceName) )");
		} else {
			writeLine("else if(\"" + node.getServiceID()
					+ "\".equals(serviceName) )");
		}
		writeLine("{");
		forceExe.push(new Object());
		List<IProxyNode> forceChildren = node.getForceExcecuteNode();
		for (int i = 0; i < forceChildren.size(); i++) {
			IProxyNode child = forceChildren.get(i);
			doGen(child);
		}
		forceExe.pop();
		writeLine("}");
	}

	/**
	 * Emits doService, the single place where the generated class invokes a service. It looks the
	 * service up, requires it to be registered and started, runs it synchronously or on a new
	 * thread, and merges the result into the input data.
	 */
	private void writeMethodDoService() throws IOException {
		writeLine("private IServiceDataObject doService(final IServiceDataObject data,final IBaseContext context, final String serviceName , final boolean hasException , boolean threadCall)throws ProxyException");
		writeLine("{");
		writeLine("IServiceDataObject ret = data;");
		writeLine("try{");
		writeLine("log.info(\"代理服务开始调用 <<\" + serviceName + \">>\");");
		writeLine("context.setDelocalizedValue(ContextConstants.FLOWNAME, serviceName);");
		writeLine("");
		writeLine("// 查找服务");
		writeLine("final IService impl = ServiceContainer.getInstance().getService(serviceName);");
		writeLine("IServiceCell cell;");
		writeLine("cell = ServiceFactory.createDefaultServiceFactory()");
		writeLine("\t.getServiceManager().getService(serviceName);");
		writeLine("final ServiceType st = (ServiceType) cell");
		writeLine("\t.getServiceProperty(IServiceCell._type);");
		writeLine("");
		writeLine("if (impl == null)");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004,");
		writeLine("\t\"服务: <\" + serviceName + \"> 没有注册!\", null, log);");
		writeLine("if (!impl.isStarted())");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004,");
		writeLine("\t\"服务：<\" + serviceName + \"> 没有启动!\", null, log);");
		writeLine("");
		// Synchronous calls dispatch on the service type. BUSINESS and PROXY go through
		// ProcessHelper.newProcess, with an error flag set from hasException or an unsuccessful
		// context; BASE calls invoke directly.
		writeLine("if (!threadCall)");
		writeLine("{");
		writeLine("switch (st)");
		writeLine("{");
		writeLine("case BUSINESS:");
		writeLine("case PROXY:");
		// writeLine indents only on braces, so case bodies and wrapped arguments are indented by
		// hand with pushTab and popTab, which must stay balanced.
		pushTab();
		writeLine("ret = new ProcessHelper().newProcess(data, serviceName,");
		pushTab();
		writeLine("context, hasException");
		writeLine("|| !ESBCodes.isSuccessful(context));");
		popTab();
		writeLine("break;");
		popTab();
		writeLine("case BASE:");
		pushTab();
		writeLine("ret = impl.invoke(data, context);");
		writeLine("break;");
		popTab();
		writeLine("}");
		writeLine("} else");
		writeLine("{");
		writeLine("log.info(\"代理服务异步调用 <<\" + serviceName + \">>\");");
		// The thread's result is discarded, so ret stays data. On any failure the thread logs the
		// error and runs doForceService for the same service name, because no caller is left to
		// catch it.
		writeLine("Thread t = new Thread(new Runnable()");
		writeLine("{");
		writeLine("public void run()");
		writeLine("{");
		writeLine("try");
		writeLine("{");
		writeLine("switch (st)");
		writeLine("{");
		writeLine("case BUSINESS:");
		writeLine("case PROXY:");
		pushTab();
		writeLine("new ProcessHelper().newProcess(");
		pushTab();
		writeLine("data,");
		writeLine("serviceName,");
		writeLine("context,");
		writeLine("true");
		writeLine(");");
		popTab();
		writeLine("break;");
		popTab();
		writeLine("case BASE:");
		pushTab();
		writeLine("impl.invoke(data, context);");
		writeLine("break;");
		popTab();
		writeLine("default:");
		pushTab();
		writeLine("break;");
		popTab();
		writeLine("}");
		writeLine("} catch (Exception e)");
		writeLine("{");
		writeLine("String msg = \"调用服务：\" + serviceName + \"　出现异常\";");
		writeLine("ProxyException ex = new ProxyException(msg, e);");
		writeLine("ex.setErrorCode(ESBCodes.CODE_E000004);");
		writeLine("ex.setErrorMsg(msg);");
		writeLine("log.error(ex.getErrorMsg(), ex);");
		writeLine("");
		writeLine("// 调用强制执行");
		writeLine("doForceService(data, context, serviceName );");
		writeLine("}");
		writeLine("}");
		writeLine("});");
		writeLine("t.start();");
		writeLine("}");
		writeLine("");
		// Normal calls throw when the context holds a code after the call; force calls pass
		// hasException true and skip this check. A result object other than data is merged into
		// data.
		writeLine("if (!hasException");
		writeLine("&& context.getDelocalizedValue(ContextConstants.CODE) != null)");
		writeLine("{");
		writeLine("throw new ProxyException(\"服务:\" + serviceName + \"调用异常\");");
		writeLine("} else");
		writeLine("{");
		writeLine("if (data != null && ret != null && ret != data)");
		writeLine("{");
		writeLine("// log.debug(\"开始MergeSDO\");");
		writeLine("ret = TransformToSDO.margeSDO(null, data, ret);");
		writeLine("// log.debug(\"Merge结束\");");
		writeLine("// log.debug(\"sdo:\" + ret );");
		writeLine("}");
		writeLine("}");
		writeLine("");
		writeLine("// log.debug(\"执行服务：\" + serviceName + \"后的SDO为：\" + ret);");
		writeLine("log.debug(\"代理服务调用 <<\" + serviceName + \">>结束\");");
		// Container and runtime failures are rethrown with the code and message stored in the
		// context; any other exception gets code E000004.
		writeLine("} catch (ManagementException e)");
		writeLine("{");
		writeLine("String error = context.getDelocalizedValue(ContextConstants.CODE);");
		writeLine("String message = context");
		writeLine("\t.getDelocalizedValue(ContextConstants.MESSAGE);");
		writeLine("ProxyException.setErrorCodeAndThrow(error, message, e, log);");
		writeLine("} catch (RuntimeException e)");
		writeLine("{");
		writeLine("String error = context.getDelocalizedValue(ContextConstants.CODE);");
		writeLine("String message = context");
		writeLine("\t.getDelocalizedValue(ContextConstants.MESSAGE);");
		writeLine("ProxyException.setErrorCodeAndThrow(error, message, e, log);");
		writeLine("");
		writeLine("} catch (Exception e)");
		writeLine("{");
		writeLine("String msg = \"调用服务：\" + serviceName + \"　出现异常\";");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004, msg, e, log);");
		writeLine("}");
		writeLine("return ret;");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Emits callService, used for steps outside force branches: doService with hasException false.
	 */
	private void writeMethodCallService() throws IOException {

		writeLine("private IServiceDataObject callService(IServiceDataObject data, IBaseContext context, String serviceName , boolean threadCall)throws ProxyException");
		writeLine("{");
		writeLine("return doService( data , context , serviceName , false , threadCall );");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Emits callForceService, which sets MXSD_BR_FORCE_EXECUTE to true in the context before
	 * calling doService with hasException true.
	 */
	private void writeMethodCallForceService() throws IOException {
		writeLine("private IServiceDataObject callForceService(IServiceDataObject data,IBaseContext context, String serviceName , boolean threadCall)throws ProxyException");
		writeLine("{");
		writeLine("context.setDelocalizedValue(\"MXSD_BR_FORCE_EXECUTE\", \"true\");");
		writeLine("return doService( data , context , serviceName , true , threadCall );");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Emits getValue, which reads a condition operand. Paths starting with
	 * context:ProxyFirstAutoSave come from the context and all others from the SDO; a null path, a
	 * null source or a null value raises E000004.
	 */
	private void writeMethodGetValue() throws IOException {
		writeLine("private Object getValue( String key , String path , IServiceDataObject sdo, IBaseContext context ) throws ProxyException");
		writeLine("{");
		writeLine("Object value = null;");
		writeLine("if (path == null)");
		writeLine("{");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004,");
		pushTab();
		writeLine("\"表达式:\" + key + \" 拼写错误\",");
		writeLine("null, log);");
		popTab();
		writeLine("}");
		writeLine("else if(path.startsWith(\"context:ProxyFirstAutoSave\"))");
		writeLine("{");
		writeLine("if (context == null)");
		writeLine("{");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004,");
		pushTab();
		writeLine("\"取表达式:\" + key");
		writeLine("+ \" 时发现Context为null\", null, log);");
		popTab();
		writeLine("}");
		writeLine("value = context.getDelocalizedValue(path);");
		writeLine("if (value == null)");
		writeLine("{");
		writeLine("ProxyException.setErrorCodeAndThrow(");
		pushTab();
		writeLine("ESBCodes.CODE_E000004,");
		writeLine("\"参数:\" + key");
		writeLine("+ \" 在取路径：\" + path + \" 时SDO中未找到，或值为null\", null, log);");
		popTab();
		writeLine("}");
		writeLine("}");
		writeLine("else");
		writeLine("{");
		writeLine("if (sdo == null)");
		writeLine("{");
		writeLine("ProxyException.setErrorCodeAndThrow(ESBCodes.CODE_E000004,");
		pushTab();
		writeLine("\"取表达式:\" + key");
		writeLine("+ \" 时发现SDO为null\", null, log);");
		popTab();
		writeLine("}");
		writeLine("else");
		writeLine("{");
		writeLine("value = sdo.get(path);");
		writeLine("if (value == null)");
		writeLine("{");
		writeLine("ProxyException.setErrorCodeAndThrow(");
		pushTab();
		writeLine("ESBCodes.CODE_E000004,");
		writeLine("\"参数:\" + key");
		writeLine("+ \" 在取路径：\" + path + \" 时SDO中未找到，或值为null\", null, log);");
		popTab();
		writeLine("}");
		writeLine("}");
		writeLine("}");
		writeLine("return value;");
		writeLine("}");
		writeLine("");
	}

	private void writePackage() throws IOException {
		if (genPackage != null && genPackage.trim().length() != 0) {
			writeLine("package " + genPackage + ";");
		}
		writeLine("");
	}

	/**
	 * The imports are fixed and do not depend on the tree.
	 */
	private void writeImport() throws IOException {
		writeLine("import com.dc.esb.container.log.MyLog;");
		writeLine("import com.dc.esb.container.ManagementException;");
		writeLine("import com.dc.esb.container.adaptor.frame.ProcessHelper;");
		writeLine("import com.dc.esb.container.adaptor.helper.AdaptorHelper;");
		writeLine("import com.dc.branch.container.service.proxy.impl.ProxyException;");
		writeLine("import com.dc.esb.container.core.data.IServiceDataObject;");
		writeLine("import com.dc.esb.container.core.sclite.IBaseContext;");
		writeLine("import com.dc.esb.container.core.sclite.IProxyService;");
		writeLine("import com.dc.esb.container.core.sclite.InvokeException;");
		writeLine("import com.dc.esb.container.core.sclite.ServiceMaintainException;");
		writeLine("import com.dc.esb.container.core.sclite.IService;");
		writeLine("import com.dc.esb.container.deployment.interfaces.IServiceCell;");
		writeLine("import com.dc.esb.container.deployment.interfaces.ServiceFactory;");
		writeLine("import com.dc.esb.container.exception.ESBCodes;");
		writeLine("import com.dc.esb.container.proxyservice.TransformToSDO;");
		writeLine("import com.dc.esb.container.sclite.ContextConstants;");
		writeLine("import com.dc.esb.container.sclite.ServiceContainer;");
		writeLine("import com.dc.esb.container.service.ServiceType;");
		writeLine("");
	}

	private void writeClassStart() throws IOException {
		writeClassComment();
		writeLine("public class " + proxyName + " implements IProxyService");
		writeLine("{");
	}

	private void writeClassComment() throws IOException {
		writeLine("/**");
		writeLine(" * 代理服务 " + proxyName + " 引擎,该类为自动生成类,请不要手动修改");
		writeLine(" * 类调用逻辑为");
		docomment("", root);
		writeLine(" */");
	}

	/**
	 * Renders the tree as an indented outline inside the class Javadoc. path is the prefix written
	 * before each entry and grows by two spaces per level.
	 */
	private void docomment(String path, IProxyNode node) throws IOException {
		// Only types 1, 2 and 4 are rendered, so a loop node and everything under it is left out
		// of the outline.
		switch (node.getNodeType()) {
		case 1: // pipeline
			// Only pipelines whose name matches TYPE_PIPELINE_NAME add indentation, and the cast
			// requires the node to be a ProxyNode.
			if (ProxyNode.TYPE_PIPELINE_NAME
					.equalsIgnoreCase(((ProxyNode) node).getNodeName())) {
				path = path + "  ";
			}
			List<IProxyNode> children = node.getChildren();
			int size = children == null ? 0 : children.size();
			for (int i = 0; i < size; i++) {
				IProxyNode child = children.get(i);
				docomment(path, child);
			}
			break;
		case 2: // service
			// For example, a thread-called service S with proxy ID 7 under a two-space prefix
			// gives the line "*   THREAD CALL S", a tab, then "pid:7".
			writeLine(" * "
					+ path
					+ ("true".equalsIgnoreCase(node.getProperty("threadCall")) ? "THREAD "
							: "") + "CALL " + node.getServiceID() + "\t pid:"
					+ node.getProxyID());
			List<IProxyNode> forceChildren = node.getForceExcecuteNode();
			for (int i = 0; i < forceChildren.size(); i++) {
				IProxyNode child = forceChildren.get(i);
				// Handlers are listed under their service, with IF EXCEPTION added to the prefix.
				docomment(path + "  IF EXCEPTION ", child);
			}
			break;
		case 4: // when
			children = node.getChildren();
			IProxyNode myHeader = children.get(0);
			String param = myHeader.getProperty("paramsIndexes");
			writeLine(" * " + path + "IF " + param + "="
					+ myHeader.getProperty("express") + "\t");
			docomment(path + "  ", children.get(1));
			break;
		}
	}

	/**
	 * Emits the logger and the started flag that start, stop and isStarted set and read.
	 */
	private void writeVariable() throws IOException {
		writeLine("private static  MyLog log = MyLogHelper.getFactory().getLog("
				+ proxyName + ".class);");
		writeLine("private boolean state = false;");
		writeLine("");
	}

	/**
	 * start and stop only set the flag that isStarted returns.
	 */
	private void writeMethodStart() throws IOException {
		writeLine("public void start() throws ServiceMaintainException");
		writeLine("{");
		writeLine("this.state = true;");
		writeLine("}");
		writeLine("");
	}

	private void writeMethodStop() throws IOException {
		writeLine("public void stop() throws ServiceMaintainException");
		writeLine("{");
		writeLine("this.state = false;");
		writeLine("}");
		writeLine("");
	}

	private void writeMethodIsStartted() throws IOException {
		writeLine("public boolean isStarted()");
		writeLine("{");
		writeLine("return this.state;");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Emits invoke, the container entry point, which runs doProxy and lets no exception escape. A
	 * failure is recorded in the context through AdaptorHelper.setError, using the
	 * ProxyException's own code and message when there is one. In that case ret still holds the
	 * input data, because the assignment from doProxy never completed.
	 */
	private void writeMethodInvoke() throws IOException {
		writeLine("/**");
		writeLine(" * 容器调用方法");
		writeLine(" */");
		writeLine("public IServiceDataObject invoke(IServiceDataObject data,IBaseContext context) throws InvokeException");
		writeLine("{");
		writeLine("IServiceDataObject ret = data;");
		writeLine("try");
		writeLine("{");
		writeLine("//执行编译代理服务引擎:" + proxyName + ",并将结果返回");
		writeLine("log.info(\"简单编译代理服务引擎" + proxyName + "开始运行\");");
		writeLine("ret = doProxy(data, context);");
		writeLine("log.info(\"简单编译代理服务引擎" + proxyName + "运行结束\");");
		writeLine("}");
		writeLine("catch (Exception e)");
		writeLine("{");
		writeLine("String msg = \"简单编译代理服务引擎" + proxyName + "运行失败\";");
		writeLine("if (e instanceof ProxyException){");
		writeLine("msg = ((ProxyException) e).getErrorMsg();");
		writeLine("AdaptorHelper.setError(context, ((ProxyException)e).getErrorCode(), msg);");
		writeLine("}else{");
		writeLine("AdaptorHelper.setError(context, ESBCodes.CODE_E000004, msg);");
		writeLine("}");
		writeLine("log.error(msg, e);");
		writeLine("}");
		writeLine("return ret;");
		writeLine("}");
		writeLine("");
	}

	/**
	 * Pushes the current indent plus one tab, so depth 3 holds three tabs.
	 */
	private void pushTab() {
		String parent = "";
		if (tabStack.size() > 0) {
			parent = tabStack.peek();
		}
		tabStack.push(parent + "\t");
	}

	/**
	 * An unmatched closing brace in generated text pops an empty Stack, which throws
	 * EmptyStackException.
	 */
	private void popTab() {
		tabStack.pop();
	}

	// Indents by the braces in the line: "{" indents following lines, "}" outdents itself
	private void writeLine(String line) throws IOException {
		int idxpre = line.indexOf("{");
		int idxpost = line.indexOf("}");
		if (idxpre == -1 && idxpost == -1) {
			doWrite(line);
		} else if (idxpre != -1 && idxpost != -1) {
			// A line such as }catch(...){ closes one block and opens another, so it is written one
			// level out and leaves the depth unchanged.
			if (idxpost < idxpre) {
				popTab();
				doWrite(line);
				pushTab();
			} else {
				// An opening brace before a closing one, as in a logged ${x} expression, counts as
				// self-contained and changes no depth.
				doWrite(line);
			}
		} else {
			if (idxpre != -1) {
				doWrite(line);
				pushTab();
			}

			// A closing brace outdents before writing, so it lines up with the line that opened
			// its block.
			if (idxpost != -1) {
				popTab();
				doWrite(line);
			}
		}
		// Every call ends the line, including calls with empty text that serve as blank
		// separators.
		out.write("\n".getBytes());
	}

	/**
	 * Prefixes the current indent; at depth 0 nothing is added.
	 */
	private void doWrite(String line) throws IOException {
		String tab = "";
		if (tabStack.size() > 0) {
			tab = tabStack.peek();
		}
		out.write((tab + line).getBytes());
	}

}
