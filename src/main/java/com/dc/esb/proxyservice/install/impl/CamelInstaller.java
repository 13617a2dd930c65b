/*
 * Parses a route XML document with dom4j into Process steps and registers the resulting
 * ProcessStack with ProcessManager under the service id taken from the from element's uri.
 * LoadFromStream hands the route element to subInvoke, which walks children in document order,
 * appends one Process per recognized element to a shared stack, and recurses into element content
 * so nested steps follow their container in the same stack. Multicast branches and loop bodies get
 * their own ProcessStack instead, built by createSubStack or a nested subInvoke and registered
 * under a derived branch name. Steps inside a choice look up the enclosing ChoiceProcess in the
 * already built stack through getParentChoiceByTo, so a choice must be added before its
 * descendants are parsed.
 */
package com.dc.esb.proxyservice.install.impl;

import com.dc.esb.container.proxyservice.AutoMapping;
import com.dc.esb.container.proxyservice.SDODispose;
import com.dc.esb.mapping.newmapping.MappingItem;
import com.dc.esb.mapping.newmapping.MappingManager;
import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.ProcessManager;
import com.dc.esb.proxyservice.ProcessStack;
import com.dc.esb.proxyservice.QueueManager;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.install.Installer;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.message.impl.DefaultExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;
import com.dc.esb.proxyservice.process.Process;
import com.dc.esb.proxyservice.process.impl.BreakProcess;
import com.dc.esb.proxyservice.process.impl.ChoiceProcess;
import com.dc.esb.proxyservice.process.impl.ConditionGotoProcess;
import com.dc.esb.proxyservice.process.impl.ContinueProcess;
import com.dc.esb.proxyservice.process.impl.DoProcess;
import com.dc.esb.proxyservice.process.impl.FilterProcess;
import com.dc.esb.proxyservice.process.impl.LoopProcess;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;
import com.dc.esb.proxyservice.process.impl.PiplelineProcess;
import com.dc.esb.proxyservice.process.impl.ToProcess;
import com.dc.esb.proxyservice.utils.FilterHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Holds no per-instance state: everything parsed is handed to the static registries ProcessManager
 * and MappingManager, so one instance can load several documents in turn, as main does.
 */
public class CamelInstaller implements Installer {

	// process
	private static String route = "route";
	private static String id = "id";
	private static String uri = "uri";
	private static String from = "from";
	private static String pipeline = "pipeline";
	private static String to = "to";
	private static String process = "process";
	private static String multicast = "multicast";
	private static String filter = "filter";
	private static String myHeader = "myHeader";
	private static String loop = "loop";
	private static String break_ = "break";
	private static String continue_ = "continue";
	private static String constant = "constant";

	/**
	 * A when holds its condition as its first child element and its body as its second; an
	 * otherwise holds its body as its first child.
	 */
	private static String choice = "choice";
	private static String when = "when";
	private static String otherwise = "otherwise";

	/**
	 * Values of a process element's ref attribute that yield no step; subInvoke,
	 * createProcessByElement, getChildrenNames and getChildren all skip such process elements.
	 */
	private static String multicastprocess = "multicastprocess";
	private static String pipelineprocess = "pipelineprocess";

	// attribute
	private static String ref = "ref";
	private static String parseType = "parseType";
	private static String serviceId_ = "serviceId";
	private static String paramsIndexes = "paramsIndexes";

	private static String vars = "vars";
	private static String strategyRef = "strategyRef";
	private static String callsub = "callsub";
	private static String returns = "returns";
	/**
	 * A conditiongoto step reads its two jump distances from offset and otherwiseoffset, parsed
	 * with Integer.valueOf.
	 */
	private static String conditiongoto = "conditiongoto";
	private static String offset = "offset";
	private static String param = "params";
	private static String nextServiceId = "nextServiceId";
	private static String otherwiseoffset = "otherwiseoffset";
	private static String threadCall = "threadCall";
	private static String exceptionContinue = "exceptionContinue";

	@Override
	public void LoadFromStream(InputStream is) throws Exception {
		// InputStreamReader decodes with the platform default charset, so the bytes are decoded
		// before SAXReader sees any encoding declaration.
		LoadFromStream(new InputStreamReader(is));
	}

	@Override
	public void LoadFromString(String config) throws Exception {
		LoadFromStream(new StringReader(config));
	}


	@Override
	public void LoadFromStream(Reader reader) throws Exception {

		// A null reader is rejected with an explicit message before any parsing starts.
		if (reader == null) {
			throw new NullPointerException("reader is null");
		}

		SAXReader sreader = new SAXReader();
		// external entities are not resolved
		sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = sreader.read(reader);
		// Only the first route child of the root is read; a document without one parses but
		// registers nothing.
		Element router = doc.getRootElement().element(route);
		if (router != null) {
			ProcessStack<Process> stack = new ProcessStack<Process>();
			// A route without a from element, or a from without a uri, throws NullPointerException
			// here.
			String serviceId = router.element(from).attributeValue(uri);
			// Keeps the text after the first colon, e.g. uri "direct:orders" gives service id
			// "orders"; with no colon indexOf returns -1, so the whole uri is kept.
			serviceId = serviceId.substring(serviceId.indexOf(":") + 1);
			// 递归解析
			subInvoke(serviceId, stack, router);
			// Registered only after the whole tree is parsed, so branch and loop stacks registered
			// during the recursion exist before the main stack.
			ProcessManager.addProxyService(serviceId, stack);
		}
	}

	/**
	 * Appends steps for the children of element to mainStack. Each step is given mainStack.size()
	 * before it is added, which is the index it then occupies, e.g. the fourth step added gets 3.
	 * serviceId is used only as the prefix for multicast and loop branch names.
	 */
	private void subInvoke(String serviceId, ProcessStack<Process> mainStack,
			Element element) {

		List childrens = element.elements();
		for (int i = 0; i < childrens.size(); i++) {
			Element sub = (Element) childrens.get(i);
			String name = sub.getName();

			// 忽略from
			if (name.equals(from)||name.equals(constant)) {
				continue;
			} else if (name.equals(pipeline)) {
				// The pipeline's own children become steps through the recursion at the end of
				// this iteration, after the PiplelineProcess is added.
				getChildrenNames(sub);
				Process pipleline = new PiplelineProcess(sub
						.attributeValue(id));

				mainStack.add(pipleline);
			} else if (name.equals(to)) {
				Process to = null;
				// Inside a choice branch the constructor also receives the length the enclosing
				// ChoiceProcess reports for this node id; both forms get the index this step takes
				// when added below.
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				if (topChoice != null) {
					if (sub.attributeValue(id)==null){
					}
					to = new ToProcess(sub.attributeValue(id),
							((ChoiceProcess) topChoice)
									.getAfterLengthByNodeId(sub
											.attributeValue(id)),
							mainStack.size(), sub.attributeValue(uri));
				} else {
					to = new ToProcess(sub.attributeValue(id), mainStack.size(),
							sub.attributeValue(uri));
				}
				String returns_ = sub.attributeValue(returns);
				if (returns_ != null) {
					((ToProcess) to).setReturns(returns_);
				}
				String params_ = sub.attributeValue(param);
				if (params_ != null) {
					((ToProcess) to).setParams(params_);
				}
				// A nextServiceId also builds field mappings from the element's serviceId
				// attribute to the next service and registers them under both ids joined by an
				// underscore, e.g. serviceId "A" and nextServiceId "B" give key "A_B".
				String nextServiceId_ = sub.attributeValue(nextServiceId);
				if (nextServiceId_ != null) {
					((ToProcess) to).setNextServiceId(nextServiceId_);
					String subserviceId = sub.attributeValue(serviceId_);
					List<MappingItem> mappings = AutoMapping.createTargetSDOFromServiceIdNew(subserviceId, nextServiceId_);
					MappingManager.addMappingService(subserviceId + "_"
							+ nextServiceId_, mappings);
				}
				String threadCall_ = sub.attributeValue(threadCall);
				// Boolean.valueOf yields true only for "true" in any letter case; any other
				// present value sets false.
				if (threadCall_ != null) {
					((ToProcess) to).setThreadCall(Boolean.valueOf(threadCall_));
				}
				mainStack.add(to);
				// Read after the add, so the stack already ends with this step when
				// addContinueIndex runs; any non-null value, including "false", triggers that
				// call.
				String exceptionContinue_ = sub.attributeValue(exceptionContinue);
				if (exceptionContinue_ != null) {
					((ToProcess) to).setExceptionContinue(Boolean.valueOf(exceptionContinue_));
					mainStack.addContinueIndex();
				}
				// A to element's content is never recursed into.
				continue;
			} else if (name.equals(process)) {

				String refv = sub.attributeValue(ref);
				if (refv.equals(multicastprocess)||refv.equals(pipelineprocess)) {

				} else {
					// extendclass
					String vars_=sub.attributeValue(vars);
					String className_=refv;
					// Same index and enclosing-choice handling as for to.
					Process topChoice = getParentChoiceByTo(mainStack, sub);
					Process doprocess;
					if (topChoice != null) {
						doprocess = new DoProcess(sub.attributeValue(id), ((ChoiceProcess) topChoice)
								.getAfterLengthByNodeId(sub
										.attributeValue(id)), mainStack.size());
					} else {
						doprocess = new DoProcess(sub.attributeValue(id),
								mainStack.size());
					}
					// The ref value is a class name loaded through this class's loader and
					// instantiated by its no-argument constructor; it must implement
					// ExtendedProcess and receives the vars attribute. The three checked
					// reflective failures are printed and the DoProcess is still added without an
					// ExtendedProcess, while a class of the wrong type throws ClassCastException
					// out of the load.
					try {
					   ExtendedProcess eprocess=(ExtendedProcess) CamelInstaller.class.getClassLoader().loadClass(
								className_).newInstance();
						eprocess.loadVars(vars_);
	
						((DoProcess)doprocess).setProcess(eprocess);
					} catch (InstantiationException e) {

						e.printStackTrace();
					} catch (IllegalAccessException e) {
						
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
				
						e.printStackTrace();
					}					
					
					mainStack.add(doprocess);
				}
				continue;
			} else if (name.equals(multicast)) {
				// Each step-producing child becomes a branch with its own stack, named
				// serviceId_elementName_id, e.g. service S with child to id t1 gives S_to_t1.
				List<Element> els = getChildrenNames(sub);
				// A multicast without step-producing children adds nothing.
				if (els.size() == 0)
					continue;
				String[] branchNames = new String[els.size()];
				for (int j = 0; j < branchNames.length; j++) {
					Element se = els.get(j);
					// Branch stacks are built before the MulticastProcess exists; mainStack.size()
					// passed as parentIndex is the index the multicast takes when it is added
					// below.
					branchNames[j] = serviceId + "_" + se.getName() + "_"
							+ se.attributeValue(id);
					// 创建子流程
					createSubStack(serviceId, mainStack.size(),
							branchNames[j], se);
				}
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				Process multicast = null;
				if (topChoice != null) {
					multicast = new MulticastProcess(sub
							.attributeValue(id), branchNames, ((ChoiceProcess) topChoice)
							.getAfterLengthByNodeId(sub
									.attributeValue(id)), mainStack.size());
				} else {
					multicast = new MulticastProcess(sub
							.attributeValue(id), branchNames, mainStack.size());
				}
				String aggregation = sub.attributeValue(strategyRef);
				// An optional aggregation class, loaded by name like the extended process; a
				// missing or empty strategyRef leaves none set, and a failed load is printed and
				// skipped.
				if (aggregation != null && !"".equals(aggregation)) {

				   
					try {
						Aggregation doAggregation = (Aggregation) CamelInstaller.class.getClassLoader()
								.loadClass(aggregation).newInstance();
						
				((MulticastProcess) multicast)
				.setDoAggregation(doAggregation);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}

				 // An optional CallSubProxy class, loaded the same way and with the same handling
				 // of an absent or empty value.
				 String callsub_ = sub.attributeValue(callsub);
					if (callsub_ != null && !"".equals(callsub_)) {
						
						try {
							CallSubProxy callSub = (CallSubProxy) CamelInstaller.class
									.getClassLoader().loadClass(callsub_)
									.newInstance();
							((MulticastProcess) multicast).setCallsub(callSub);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				String returns_ = sub.attributeValue(returns);
				if (returns_ != null) {
					((MulticastProcess) multicast).setReturns(returns_);
				}
				mainStack.add(multicast);
				// The branch elements were consumed by createSubStack, so the multicast's content
				// is not recursed into the main stack.
				continue;
			} else if (name.equals(filter)) {

				// The first child is the myHeader condition and the second the guarded body; els
				// is that body element plus its descendants as getChildren flattens them, and its
				// size goes to FilterProcess. Filter falls through to the recursion below, so the
				// body's steps are added after the filter in mainStack.
				List<Element> elns = getChildrenNames(sub);
				if (elns.size() == 0)
					continue;
				List<Element> els = getChildren(null, (Element) sub.elements()
						.get(1));
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				Process filter = null;
				if (topChoice != null) {
					filter = new FilterProcess(sub.attributeValue(id), els.size(),
							((ChoiceProcess) topChoice).getAfterLengthByNodeId(sub
									.attributeValue(id)));
				} else {
					filter = new FilterProcess(sub.attributeValue(id), els.size());
				}
				// The condition is built from the myHeader text and its paramsIndexes attribute,
				// and loadVars is called once both are set.
				SDODispose p = new SDODispose();
				Element myheader = (Element) sub.elements().get(0);
				p.setExpression(myheader.getText());
				p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
				p.loadVars();
				((FilterProcess) filter).setP(p);
				mainStack.add(filter);
			} else if (name.equals(loop)) {
				// The loop body gets its own stack registered under serviceId_loop_id, e.g.
				// S_loop_L1, whose constructor records the parent service and the index the
				// LoopProcess is about to take. subInvoke fills it from the loop's children; the
				// leading myHeader matches no branch and adds no step.
				List<Element> els = getChildrenNames(sub);
				if (els.size() == 0)
					continue;
				String branchName = serviceId + "_" + sub.getName() + "_"
						+ sub.attributeValue(id);
				ProcessStack<Process> subStack = new ProcessStack<Process>(
						serviceId, mainStack.size());
				subInvoke(branchName, subStack, sub);
				ProcessManager.addProxyService(branchName, subStack);
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				Process loop = null;
				if (topChoice != null) {
					loop = new LoopProcess(sub.attributeValue(id), branchName,
							mainStack.size(), ((ChoiceProcess) topChoice)
									.getAfterLengthByNodeId(sub
											.attributeValue(id)));
				} else {
					loop = new LoopProcess(sub.attributeValue(id), branchName,
							mainStack.size());
				}
				SDODispose p = new SDODispose();
				Element myheader = (Element) sub.elements().get(0);
				p.setExpression(myheader.getText());
				p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
				p.loadVars();
				((LoopProcess) loop).setP(p);

				 String callsub_ = sub.attributeValue(callsub);
					if (callsub_ != null && !"".equals(callsub_)) {
						try {
							CallSubProxy callSub = (CallSubProxy) CamelInstaller.class
									.getClassLoader().loadClass(callsub_)
									.newInstance();
							((LoopProcess) loop).setCallsub(callSub);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				
				mainStack.add(loop);
				// The body already lives in its own stack, so it is not recursed into here.
				continue;
			} else if (name.equals(choice)) {
				// For each when, its condition joins ps in document order and its body (second
				// child) is flattened by getChildren to record a size and the ids in it; an
				// otherwise records the same for its first child. Example: a body pipeline p
				// holding to a and to b gives length 3 and ids [p, a, b]. With several otherwise
				// children the last wins; with none, otherwiseLength stays 0.
				List<Element> els = getChildrenNames(sub);
				if (els.size() == 0)
					continue;
				List<Predicate<ExchangeMessage>> ps = new ArrayList<Predicate<ExchangeMessage>>();
				List<Integer> childrenLength = new ArrayList<Integer>();
				List<List<String>> childrennames = new ArrayList<List<String>>();
				boolean hashOtherwise = false;
				int otherwiseLength = 0;
				List<String> otherwisenames = new ArrayList<String>();
				for (int j = 0; j < els.size(); j++) {
					Element sube = els.get(j);

					String subeName = sube.getName();
					if (subeName.equals(when)) {
						SDODispose p = new SDODispose();

						Element myheader = (Element) sube.elements().get(0);
						p.setExpression(myheader.getText());
						p.setParamsIndexes(myheader
								.attributeValue(paramsIndexes));
						p.loadVars();
						ps.add(p);
						sube = (Element) sube.elements().get(1);
						List<Element> children = getChildren(null, sube);
						childrenLength.add(children.size());
						childrennames.add(this.getElementIds(children));
						
					} else if (subeName.equals(otherwise)) {
						hashOtherwise = true;
						sube = (Element) sube.elements().get(0);
						List<Element> children = getChildren(null, sube);
						otherwiseLength = children.size();
						otherwisenames = this.getElementIds(children);
						
					}

				}
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				Process choice = null;
				if (topChoice != null) {
					choice = new ChoiceProcess(sub.attributeValue(id), ps,
							hashOtherwise, ((ChoiceProcess) topChoice)
									.getAfterLengthByNodeId(sub
											.attributeValue(id)));
				} else {
					choice = new ChoiceProcess(sub.attributeValue(id), ps,
							hashOtherwise);

				}
				((ChoiceProcess) choice).setChildrenLength(childrenLength);
				((ChoiceProcess) choice).setOtherwiseLength(otherwiseLength);
				((ChoiceProcess) choice).setChildrennames(childrennames);
				((ChoiceProcess) choice).setOtherwisenames(otherwisenames);
				// Added before the recursion below, so steps in the when and otherwise bodies can
				// find this ChoiceProcess in mainStack by id through getParentChoiceByTo.
				mainStack.add(choice);
			} else if (name.equals(break_)) {
				Process break_p = new BreakProcess(sub.attributeValue(id));

			
				// Break and continue take only an id and are never recursed into.
				mainStack.add(break_p);
				continue;
			} else if (name.equals(continue_)) {
				Process continue_p = new ContinueProcess(sub.attributeValue(id));

			
				mainStack.add(continue_p);
				continue;
			} else if (name.equals(conditiongoto)) {
				// A missing or non-numeric offset or otherwiseoffset makes Integer.valueOf throw
				// NumberFormatException, which propagates out of LoadFromStream.
				Process conditiongoto_p = new ConditionGotoProcess(sub
						.attributeValue(id), Integer.valueOf(sub
						.attributeValue(offset)), Integer.valueOf(sub
						.attributeValue(otherwiseoffset)));
				SDODispose p = new SDODispose();
				Element myheader = (Element) sub.elements().get(0);
				p.setExpression(myheader.getText());
				p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
				p.loadVars();
				((ConditionGotoProcess) conditiongoto_p).setP(p);
				mainStack.add(conditiongoto_p);
			}
			// 如果有孩子遍历孩子
			if (sub.hasContent()) {
				// Reached only by pipeline, filter, choice, conditiongoto and unrecognized
				// elements such as when, otherwise or myHeader; every other branch continues
				// before this point.
				subInvoke(serviceId, mainStack, sub);
			}
		}

	}

	// 创建子流程
	private void createSubStack(String serviceId, int parentIndex,
			String branchName, Element se) {
		// Builds one branch stack: the branch element se becomes its first step through
		// createProcessByElement, and the stack is registered under branchName before nested
		// content is parsed into it. parentIndex is the owning multicast's index in its parent
		// stack.
		ProcessStack<Process> subStack = new ProcessStack<Process>(serviceId,
				parentIndex);
		Process process = createProcessByElement(branchName, subStack, se);
		// Elements that yield no step (from, constant, skipped process refs, empty multicast,
		// filter, loop or choice, unknown names) leave no branch stack registered.
		if (process == null)
			return;

		subStack.add(process);
		
		// createProcessByElement does not read exceptionContinue, so it is applied here once the
		// step is in the stack.
		if (process instanceof ToProcess) {
			String exceptionContinue_ = se.attributeValue(exceptionContinue);
			if (exceptionContinue_ != null) {
				((ToProcess) process).setExceptionContinue(Boolean.valueOf(exceptionContinue_));
				subStack.addContinueIndex();
			}
		}
		ProcessManager.addProxyService(branchName, subStack);
		// A nested multicast's branch names were built with branchName as prefix, e.g.
		// S_multicast_m1_to_t2. els is filtered exactly as when those names were built, so index j
		// pairs each name with its element, and parentIndex subStack.size() - 1 is 0 because the
		// multicast is the only step so far.
		if (process instanceof MulticastProcess) {
			List<Element> els = getChildrenNames(se);
			String[] branchNames = ((MulticastProcess) process)
					.getBranchNames();
			for (int j = 0; j < branchNames.length; j++) {
				Element subse = els.get(j);
				createSubStack(branchName, subStack.size() - 1,
						branchNames[j], subse);
			}

		} else if (!(process instanceof LoopProcess)) {
			subInvoke(branchName, subStack, se);
		}

	}

	/**
	 * Builds the single Process for one element without adding it to mainStack or parsing its
	 * content, except that a loop builds and registers its body stack here. mainStack is only
	 * read, for the new step's index and to find an enclosing choice. Returns null for from,
	 * constant, skipped process refs, childless multicast, filter, loop or choice, and unknown
	 * names.
	 */
	public Process createProcessByElement(String serviceId,
			ProcessStack<Process> mainStack, Element sub) {

		String name = sub.getName();
		// 忽略from
		if (name.equals(from)||name.equals(constant)) {
			return null;
		} else if (name.equals(pipeline)) {
			getChildrenNames(sub);
			Process pipleline = new PiplelineProcess(sub
					.attributeValue(id));

			return pipleline;
		} else if (name.equals(to)) {
			Process to = null;
			Process topChoice = getParentChoiceByTo(mainStack, sub);
			if (topChoice != null) {
				to = new ToProcess(sub.attributeValue(id),
						((ChoiceProcess) topChoice)
								.getAfterLengthByNodeId(sub
										.attributeValue(id)),
						mainStack.size(), sub.attributeValue(uri));
			} else {
				to = new ToProcess(sub.attributeValue(id), mainStack.size(),
						sub.attributeValue(uri));
			}
			String returns_ = sub.attributeValue(returns);
			if (returns_ != null) {
				((ToProcess) to).setReturns(returns_);
			}
		
			String params_ = sub.attributeValue(param);
			if (params_ != null) {
				((ToProcess) to).setParams(params_);
			}
			String nextServiceId_ = sub.attributeValue(nextServiceId);
			if (nextServiceId_ != null) {
				((ToProcess) to).setNextServiceId(nextServiceId_);
				String subserviceId = sub.attributeValue(serviceId_);
				List<MappingItem> mappings = AutoMapping.createTargetSDOFromServiceIdNew(subserviceId, nextServiceId_);
				MappingManager.addMappingService(subserviceId + "_"
						+ nextServiceId_, mappings);
			}
			String threadCall_ = sub.attributeValue(threadCall);
			if (threadCall_ != null) {
				((ToProcess) to).setThreadCall(Boolean.valueOf(threadCall_));
			}
			
			// exceptionContinue is not read here; createSubStack applies it after adding the step.
			return to;
		} else if (name.equals(process)) {
			String refv = sub.attributeValue(ref);
			if (refv.equals(multicastprocess)||refv.equals(pipelineprocess)) {
				return null;
			} else {
				// extendclass
				String vars_=sub.attributeValue(vars);
				String className_=refv;
				Process topChoice = getParentChoiceByTo(mainStack, sub);
				Process doprocess;
				if (topChoice != null) {
					doprocess = new DoProcess(sub.attributeValue(id), ((ChoiceProcess) topChoice)
							.getAfterLengthByNodeId(sub
									.attributeValue(id)), mainStack.size());
				} else {
					doprocess = new DoProcess(sub.attributeValue(id),
							mainStack.size());
				}
				try {
					ExtendedProcess eprocess=(ExtendedProcess) CamelInstaller.class.getClassLoader().loadClass(
							className_).newInstance();
					eprocess.loadVars(vars_);

					
					((DoProcess)doprocess).setProcess(eprocess);
				} catch (InstantiationException e) {
					
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
			
					e.printStackTrace();
				}					
				
				return doprocess;
			}
		} else if (name.equals(multicast)) {
			// Only branch names are computed here; createSubStack builds and registers the branch
			// stacks after this returns.
			List<Element> els = getChildrenNames(sub);
			if (els.size() == 0)
				return null;
			String[] branchNames = new String[els.size()];
			for (int j = 0; j < branchNames.length; j++) {
				Element se = els.get(j);
				branchNames[j] = serviceId + "_" + se.getName() + "_"
						+ se.attributeValue(id);
			}
			Process topChoice = getParentChoiceByTo(mainStack, sub);
			Process multicast = null;
			if (topChoice != null) {
				multicast = new MulticastProcess(sub.attributeValue(id),
						branchNames, ((ChoiceProcess) topChoice)
								.getAfterLengthByNodeId(sub
										.attributeValue(id)), mainStack.size());
			} else {
				multicast = new MulticastProcess(sub.attributeValue(id),
						branchNames, mainStack.size());
			}
			String aggregation = sub.attributeValue(strategyRef);

			if (aggregation != null && !"".equals(aggregation)) {
				try {
					Aggregation doAggregation = (Aggregation) CamelInstaller.class
							.getClassLoader().loadClass(aggregation)
							.newInstance();
					((MulticastProcess) multicast)
							.setDoAggregation(doAggregation);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			String callsub_ = sub.attributeValue(callsub);
			if (callsub_ != null && !"".equals(callsub_)) {
				
				try {
					CallSubProxy callSub = (CallSubProxy) CamelInstaller.class
							.getClassLoader().loadClass(callsub_)
							.newInstance();
					((MulticastProcess) multicast).setCallsub(callSub);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			String returns_ = sub.attributeValue(returns);
			if (returns_ != null) {
				((MulticastProcess) multicast).setReturns(returns_);
			}
			return multicast;
		} else if (name.equals(filter)) {
			List<Element> elns = getChildrenNames(sub);
			if (elns.size() == 0)
				return null;
			// Same body count as in subInvoke: the second child and its flattened descendants.
			List<Element> els = getChildren(null, (Element) sub.elements()
					.get(1));
			Process topChoice = getParentChoiceByTo(mainStack, sub);
			Process filter = null;
			if (topChoice != null) {
				filter = new FilterProcess(sub.attributeValue(id), els.size(),
						((ChoiceProcess) topChoice).getAfterLengthByNodeId(sub
								.attributeValue(id)));
			} else {
				filter = new FilterProcess(sub.attributeValue(id), els.size());
			}
			SDODispose p = new SDODispose();
			Element myheader = (Element) sub.elements().get(0);
			p.setExpression(myheader.getText());
			p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
			p.loadVars();
			((FilterProcess) filter).setP(p);
			return filter;
		} else if (name.equals(loop)) {
			List<Element> els = getChildrenNames(sub);
			if (els.size() == 0)
				return null;
			// The body stack is named and filled exactly as in subInvoke, with serviceId as
			// prefix.
			String branchName = serviceId + "_" + sub.getName() + "_"
					+ sub.attributeValue(id);
			ProcessStack<Process> subStack = new ProcessStack<Process>(
					serviceId, mainStack.size());
			subInvoke(branchName, subStack, sub);
			ProcessManager.addProxyService(branchName, subStack);
			Process topChoice = getParentChoiceByTo(mainStack, sub);
			Process loop = null;
			if (topChoice != null) {
				loop = new LoopProcess(sub.attributeValue(id), branchName,
						mainStack.size(), ((ChoiceProcess) topChoice)
								.getAfterLengthByNodeId(sub
										.attributeValue(id)));
			} else {
				loop = new LoopProcess(sub.attributeValue(id), branchName,
						mainStack.size());
			}
			SDODispose p = new SDODispose();
			Element myheader = (Element) sub.elements().get(0);
			p.setExpression(myheader.getText());
			p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
			p.loadVars();
			((LoopProcess) loop).setP(p);
			String callsub_ = sub.attributeValue(callsub);
			if (callsub_ != null && !"".equals(callsub_)) {
				try {
					CallSubProxy callSub = (CallSubProxy) CamelInstaller.class
							.getClassLoader().loadClass(callsub_)
							.newInstance();
					((LoopProcess) loop).setCallsub(callSub);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

			return loop;
		} else if (name.equals(choice)) {
			List<Element> els = getChildrenNames(sub);
			if (els.size() == 0)
				return null;
			List<Predicate<ExchangeMessage>> ps = new ArrayList<Predicate<ExchangeMessage>>();
			List<Integer> childrenLength = new ArrayList<Integer>();
			List<List<String>> childrennames = new ArrayList<List<String>>();
			boolean hashOtherwise = false;
			int otherwiseLength = 0;
			List<String> otherwisenames = new ArrayList<String>();
			// Same per-branch bookkeeping as the choice handling in subInvoke.
			for (int j = 0; j < els.size(); j++) {
				Element sube = els.get(j);

				String subeName = sube.getName();
				if (subeName.equals(when)) {
					SDODispose p = new SDODispose();

					Element myheader = (Element) sube.elements().get(0);
					p.setExpression(myheader.getText());
					p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
					p.loadVars();
					ps.add(p);
					sube = (Element) sube.elements().get(1);
					List<Element> children = getChildren(null, sube);
					childrenLength.add(children.size());
					childrennames.add(this.getElementIds(children));
				} else if (subeName.equals(otherwise)) {
					hashOtherwise = true;
					sube = (Element) sube.elements().get(0);
					List<Element> children = getChildren(null, sube);
					otherwiseLength = children.size();
					otherwisenames = this.getElementIds(children);
				}

			}
			Process topChoice = getParentChoiceByTo(mainStack, sub);
			Process choice = null;
			if (topChoice != null) {
				choice = new ChoiceProcess(sub.attributeValue(id), ps,
						hashOtherwise, ((ChoiceProcess) topChoice)
								.getAfterLengthByNodeId(sub
										.attributeValue(id)));
			} else {
				choice = new ChoiceProcess(sub.attributeValue(id), ps,
						hashOtherwise);

			}
			((ChoiceProcess) choice).setChildrenLength(childrenLength);
			((ChoiceProcess) choice).setOtherwiseLength(otherwiseLength);
			((ChoiceProcess) choice).setChildrennames(childrennames);
			((ChoiceProcess) choice).setOtherwisenames(otherwisenames);

			return choice;
		} else if (name.equals(break_)) {
			return new BreakProcess(sub.attributeValue(id));
		} else if (name.equals(continue_)) {
			Process continue_p = new ContinueProcess(sub.attributeValue(id));

			return continue_p;
		} else if (name.equals(conditiongoto)) {
			// Offsets are parsed with Integer.valueOf, so missing or non-numeric values throw
			// NumberFormatException.
			Process conditiongoto_p = new ConditionGotoProcess(sub
					.attributeValue(id), Integer.valueOf(sub
					.attributeValue(offset)), Integer.valueOf(sub
					.attributeValue(otherwiseoffset)));
			SDODispose p = new SDODispose();
			Element myheader = (Element) sub.elements().get(0);
			p.setExpression(myheader.getText());
			p.setParamsIndexes(myheader.attributeValue(paramsIndexes));
			p.loadVars();
			((ConditionGotoProcess) conditiongoto_p).setP(p);
			return conditiongoto_p;
		}
		return null;
	}

	/**
	 * Maps each element to its id attribute in list order; an element without id contributes a
	 * null entry, and a null list gives null.
	 */
	private List<String> getElementIds(List<Element> els) {
		if (els == null) {
			return null;
		}
		List<String> rs = new ArrayList<String>();
		for (int i = 0; i < els.size(); i++) {
			rs.add(els.get(i).attributeValue(id));
		}
		return rs;
	}

	/**
	 * Returns the direct child elements that can become steps, dropping myHeader, constant, and
	 * process elements whose ref is multicastprocess or pipelineprocess. A process child without
	 * ref throws NullPointerException at refv.equals; a null element gives null.
	 */
	private List<Element> getChildrenNames(Element e) {
		if (e == null) {
			return null;
		}
		List els = e.elements();
		List<Element> rs = new ArrayList<Element>();
		for (int i = 0; i < els.size(); i++) {
			Element sub = (Element) els.get(i);
			String name = sub.getName();
			if (!name.equals(myHeader)&&!name.equals(constant)) {
				if (name.equals(process)) {
					String refv = sub.attributeValue(ref);
					if (!refv.equals(multicastprocess)&&!refv.equals(pipelineprocess)) {
						rs.add(sub);
					}
				} else {
					rs.add(sub);
				}
			}
		}
		return rs;
	}

	/**
	 * Flattens e and its descendants in pre-order into rs; the first call passes null, so e itself
	 * heads the list. myHeader is skipped, a when is replaced by its body (second child) and an
	 * otherwise by its first child, and skipped process refs are left out with their content.
	 * Example: pipeline p holding to a and to b gives [p, a, b].
	 */
	private List<Element> getChildren(List<Element> rs, Element e) {
		if (e == null) {
			return null;
		}
		List els = e.elements();
		if (rs == null) {
			rs = new ArrayList<Element>();
			rs.add(e);
		}
		// A multicast counts as one entry: its branches live in separate stacks, so its content is
		// not flattened.
		if (e.getName().equals(multicast)) {
			return rs;
		}
		for (int i = 0; i < els.size(); i++) {
			Element sub = (Element) els.get(i);
			String name = sub.getName();
			if (!name.equals(myHeader)) {
				if (name.equals(when)) {
					sub = (Element) sub.elements().get(1);
				} else if (name.equals(otherwise)) {
					sub = (Element) sub.elements().get(0);
				} else if (name.equals(process)) {
					String refv = sub.attributeValue(ref);
					if (refv.equals(multicastprocess)||refv.equals(pipelineprocess)) {
						continue;
					}
				}
				rs.add(sub);
				// The recursion appends to the same list, so descendants follow their parent
				// directly.
				if (sub.hasContent() && !sub.getName().equals(multicast)) {

					rs = getChildren(rs, sub);
				}

			}
		}
		return rs;
	}

	/**
	 * Walks up from e and, for each ancestor, adds the first step in stack whose id equals the
	 * ancestor's id attribute; a when or otherwise is replaced by its choice. Results run
	 * innermost first; ancestors with no matching step in this stack are skipped. The walk stops
	 * at the route element or the top of the document.
	 */
	public List<Process> getParentList(ProcessStack<Process> stack,
			List<Process> parents, Element e) {
		if (parents == null) {
			parents = new ArrayList<Process>();
		}
		Element parent = e.getParent();
		if (parent == null || parent.getName().equals(route)) {
			return parents;
		}
		if (parent.getName().equals(when)
				|| parent.getName().equals(otherwise)) {
			parent = parent.getParent();
		}

		String nodeId = parent.attributeValue(id);

		int size = stack.size();
		// Only the first match is taken, so duplicate ids resolve to the earliest step.
		for (int i = 0; i < size; i++) {
			Process process = stack.get(i);
			if (process.getId().equals(nodeId)) {
				parents.add(process);
				break;
			}
		}
		
		getParentList(stack, parents, parent);
		return parents;
	}

	/**
	 * Scans the parent steps from outermost to innermost and returns the last position where a
	 * ChoiceProcess is met while index is -1. Example: [choice A, pipeline P, choice B] gives A,
	 * the innermost. Directly nested choices alternate: [choice A, choice B] gives B, because
	 * reaching A while index still marks B only resets index. With no choice, or no parents, the
	 * result is null.
	 */
	public Process getParentChoice(ProcessStack<Process> stack, Element e) {
		List<Process> parents = getParentList(stack, null, e);
		if(parents.size()==0){
			return null;
		}
		int index = -1;
		int last = -1;
		for (int i = parents.size() - 1; i >= 0; i--) {
			Process parent = parents.get(i);
			if (parent instanceof ChoiceProcess && index == -1) {
				index = i;
				last = i;
			} else {
				index = -1;
			}

		}
		if (last != -1) {
			return parents.get(last);
		}
		return null;

	}

	/**
	 * Lists e's ancestors from nearest outward, stopping before the route element; returns an
	 * empty list for null or for route itself.
	 */
	public List<Element> getParents(Element e) {
		Element pe;
		List<Element> rs = new ArrayList<Element>();
		if (e == null) {
			return rs;
		} else if (e.getName().equals(route)) {
			return rs;
		} else {
			pe = e.getParent();
		}
		while (true) {
			if (pe==null||pe.getName().equals(route)) { 
				break;
			}			
			rs.add(pe);
			pe = pe.getParent();

		}
		return rs;
	}

	/**
	 * True when e is the last step-producing child of its parent and some ancestor is named
	 * choice. Example: in a when body pipeline holding to a then to b, b qualifies and a does not.
	 */
	public boolean isEndChild(Element e) {
		Element parent = e.getParent();
		List<Element> children = this.getChildrenNames(parent);
		boolean rs = children.indexOf(e) == children.size() - 1;
		if (rs) {
			List<Element> parents = this.getParents(e);
			for (int i = 0; i < parents.size(); i++) {
				if (parents.get(i).getName().equals(choice)) {
					if (rs) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Looks for an enclosing ChoiceProcess in two cases: e is a direct child of a when or
	 * otherwise (its grandparent is a choice), or isEndChild holds. In any other case it returns
	 * null, and callers then use the constructor without the choice length.
	 */
	public Process getParentChoiceByTo(ProcessStack<Process> stack, Element e) {
		if (e.getParent().getParent().getName().equals(choice)) {
			return getParentChoice(stack, e);
		} else {
			if (isEndChild(e)) {

				return getParentChoice(stack, e);
			}
		}
		return null;
	}
	
	
	

	/**
	 * Manual driver: loads two route documents from local files, prints the parse time in
	 * milliseconds, initializes QueueManager, then loops forever, each round sending count
	 * messages through ProxyServiceEngin and then waiting on FilterHelper.obj.
	 */
	public static void main(String... args) {

		try {
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < 1; i++) {
				CamelInstaller ci = new CamelInstaller();				    

				String filelname = "E:\\localWorkspace\\NewProxyService\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\NewFile.xml";
				String filelname2 = "E:\\NewFeature_ESB\\NewPachLine\\src\\com\\dc\\esb\\proxyservice\\install\\impl\\tttttt.xml";
				System.out.println(filelname);
				System.out.println(filelname2);
				InputStream f = new FileInputStream(filelname);
				InputStream f2 = new FileInputStream(filelname2);
				ci.LoadFromStream(f);
				ci.LoadFromStream(f2);

			}
			System.out.print(System.currentTimeMillis() - startTime);
			QueueManager.init();
			Executors.newFixedThreadPool(50);
			
			while (true) {
				int count = 1;
			   // The round's message count and start time are stored in FilterHelper before any
			   // message of the round is sent.
			   FilterHelper.count=count;
			   FilterHelper.startTime=System.currentTimeMillis();
				boolean isrun=true;
				boolean threadpool=true;
				// isrun and threadpool are both true, so every round takes the else branch.
				if (isrun) {
					for (int i = 0; i < count; i++) {

						int n = i;

					 if(!threadpool){
							ExchangeMessage exchangeMessage = new DefaultExchangeMessage(0);
							exchangeMessage.setServiceId("threadcall");
							exchangeMessage.setBody("key", n);
							exchangeMessage.setId(""+n);
							 ProxyServiceEngin.getInstance().process(exchangeMessage);
					 }else{
							ExchangeMessage exchangeMessage = new DefaultExchangeMessage(0);
							exchangeMessage.setServiceId("wang");
							exchangeMessage.setBody("key", n);
							exchangeMessage.setId(""+n);
							 ProxyServiceEngin.getInstance().process(exchangeMessage);
					                 
						}
					}
					
				}

				// wait() requires holding FilterHelper.obj's monitor, hence the synchronized
				// block; the next round starts only after notify or notifyAll is called on that
				// object.
				synchronized (FilterHelper.obj) {
					FilterHelper.obj.wait();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
