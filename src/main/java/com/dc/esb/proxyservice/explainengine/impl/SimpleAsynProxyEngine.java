/*
 * Runs a proxy service as a tree of proxy nodes, walked with an explicit stack per flow so the
 * walk can stop at an asynchronous service call and resume when the reply comes back. invoke
 * starts a flow or resumes it, keyed by the context's "uuid" value. callStack repeats excuteNode,
 * which visits a frame's children in order, evaluates condition and loop nodes, and either runs a
 * base service inline or sends the call out and returns. Per-flow stacks and error flags live in
 * two concurrent maps shared by invoke and the multicast worker threads. A multicast node forks
 * one stack, cloned context and cloned data per branch onto a thread pool, and the last branch to
 * finish aggregates the results and resumes the main stack.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AsynFrameRunnable;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.UniqueFlowNoGetter;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.container.sclite.ServiceContainer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.proxyservice.explainengine.impl.proxyengines.ProxyTrackOutputFactory;
import com.dc.esb.proxyservice.explainengine.impl.proxyengines.StackWithTrack;
import com.dc.esb.proxyservice.explainengine.impl.proxyengines.TrackNode;
import com.dc.esb.proxyservice.explainengine.interfaces.IAsynMulticastAggregation;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyConditionNode;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;
import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.renribex.impls.esb.ESBConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One engine serves many flows at once: everything for a single flow is kept in the per-flow maps
 * and in the stack frames, never in plain fields.
 */
public class SimpleAsynProxyEngine implements ISimpleProxyEngine {
    private static MyLog log = MyLogHelper.getFactory().getLog(SimpleAsynProxyEngine.class);
    /**
     * Tree walked for every flow; each new flow starts with a frame for this node at the bottom of
     * its stack.
     */
    private IProxyNode rootNode = null;
    private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
    /**
     * Per-flow error flag keyed by the "uuid" value; once true, the error interceptor is consulted
     * before the main stack resumes.
     */
    private Map<String, Boolean> isError = new ConcurrentHashMap<String, Boolean>();
    /**
     * Main stack of each flow that is in progress, keyed by "uuid"; an entry exists from the first
     * invoke until the flow replies or fails.
     */
    private Map<String, Stack<StackFrame>> stackMap = new ConcurrentHashMap<String, Stack<StackFrame>>();
    /**
     * Runs the multicast branches; a cached pool creates threads on demand, and the counter only
     * numbers their names.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        int i = 0;

        public Thread newThread(Runnable r) {
            return new Thread(r, "simpleAsynProxyEngine-doMulticast-pool" + i++);
        }
    });
    /**
     * Used only in log messages; stays empty when the engine is built straight from a node.
     */
    private String proxyName = "";

    /**
     * Uses the given node tree as is, without looking it up by name.
     */
    public SimpleAsynProxyEngine(IProxyNode proxyNode) {
        rootNode = proxyNode;

    }

    /**
     * Loads the node tree registered under this proxy name and, at debug level, prints it.
     */
    public SimpleAsynProxyEngine(String proxyName) throws ProxyException {
        this.proxyName = proxyName;
        rootNode = SimpleProxyServiceHelper.getInstance().getProxyNode(
                proxyName);
        if (log.isDebugEnabled()) {
            log.debug("打印代理服务执行逻辑");
            SimpleProxyServiceHelper.getInstance().printProxyNode(rootNode);
        }
    }


    /**
     * Entry point both for a new flow and for each asynchronous reply of that flow. With no stack
     * for the flow, a new one is built from the root and walked. With a stack, the top frame is
     * the node that was waiting: a service node is popped and the walk goes on, while a multicast
     * node means the reply belongs to one branch, which is resumed on its own stack. Each
     * ProxyException drops the flow's stack entry before it is rethrown.
     */
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
            throws ProxyException {
        StackFrame item;
        IProxyNode proxyNode;
        IBaseContext ctx = context;
        // Flow key for stackMap and isError; a reply must carry the same "uuid" as the request
        // that started the flow.
        String flowNo = ctx.getDelocalizedValue("uuid");
        // A reply that carries an error code marks the whole flow as failed, including when the
        // reply belongs to a multicast branch.
        if (!ESBCodes.isSuccessful(ctx)) {
            isError.put(flowNo, new Boolean(true));
        }
        // No stack yet means this call starts the flow; an existing stack means this call delivers
        // a reply.
        Stack<StackFrame> mainStack = stackMap.get(flowNo);
        if (mainStack == null) {
            mainStack = new StackWithTrack();
            // The root frame is pushed before the stack is stored, so a reply always finds at
            // least this frame.
            mainStack.push(new StackFrame(rootNode));
            stackMap.put(flowNo, mainStack);
            try {
                callStack(mainStack, data, ctx, false);
            } catch (ProxyException e) {
                stackMap.remove(flowNo);
                throw e;
            }
        } else {
            // The top frame is the node whose asynchronous call the flow is waiting on.
            item = mainStack.peek();
            proxyNode = item.getProxyNode();
            // 栈顶不是多播节点
            if (13 != proxyNode.getNodeType()) {
                // Pops the finished service node so the walk continues with its next sibling.
                popStack(mainStack);
                try {
                    // On a flagged error the interceptor decides: a failed exam ends the flow
                    // here, while a passed exam lets the walk go on as normal.
                    if (isError.get(flowNo) != null &&
                            isError.get(flowNo).booleanValue()) {
                        IInterceptResult iresult = ProxyServiceInterceptorFactory.
                                getInstance().getProxyServiceErrorInterceptor()
                                .exam(data, ctx);
                        if (!iresult.isPassed()) {
                            stackMap.remove(flowNo);
                            isError.remove(flowNo);
                            // Frame 0 is the bottom of the stack and holds the root track node, so
                            // this outputs the whole trace of the flow.
                            TrackNode tn = mainStack.get(0).getTrackNode();
                            tn.addVariable("UniqueFlowNo", flowNo);
                            ProxyTrackOutputFactory.getOutput().output(tn);
                            // Sends the reply at once, with the data as it stands and the error
                            // still on the context.
                            enterFrame(data, ctx);
                            return data;
                        }
                    }
                    callStack(mainStack, data, ctx, false);
                } catch (ProxyException e) {
                    stackMap.remove(flowNo);
                    throw e;
                }
                return data;

            }
            // Tells which branch this reply belongs to; doMulticast sets it on each branch context
            // to the branch node's proxy ID.
            String stackId = ctx.getDelocalizedValue(
                    "multicast.stack.id");

            // The multicast frame holds the branch stacks, the collected results, the count of
            // unfinished branches and the original request, all set by doMulticast.
            Map<String, Stack<StackFrame>> childStackMap = (Map<String, Stack<StackFrame>>) item.
                    getLocalVariable("multicast.stackMap");
            List<ServiceUnitData> resultList = (List<ServiceUnitData>) item.
                    getLocalVariable("multicast.result.list");
            AtomicInteger atomicInt = (AtomicInteger) item.getLocalVariable(
                    "multicast.number");
            Stack<StackFrame> childStack = childStackMap.get(stackId);
            // Once any branch has failed, the other branches stop at their next reply; clearing
            // the stack sends this branch straight to the finished path below.
            if (isError.get(flowNo) != null && isError.get(flowNo)) {
                // 出错时清空子流程栈，不再继续执行
                childStack.clear();
            } else {
                // Pops the service node whose reply this is, then walks the rest of the branch.
                popStack(childStack);

                // 继续执行下一个节点
                try {
                    callStack(childStack, data, ctx, true);
                } catch (ProxyException e) {
                    // A failed branch ends here with its error, like a branch whose reply carried
                    // one.
                    log.error("执行并发调用" + childStack.peek().getProxyNode(), e);
                    setError(ctx, e);
                    isError.put(flowNo, new Boolean(true));
                    childStack.clear();
                }
            }

            // 子流程运行到栈底，执行完毕
            if (childStack.empty()) {
                // 去掉子流水号后缀
                recoverProxyFlowNo(ctx);

                // Each finished branch, failed ones included, adds one result, so the aggregator
                // always receives one entry per branch.
                resultList.add(new ServiceUnitData(data, ctx));
                childStackMap.remove(stackId);
                // The counter starts at the number of branches, and the atomic decrement lets only
                // the last branch to finish run the aggregation, e.g. 3 branches give 2, 1 and
                // then 0 on the last one.
                if (atomicInt.decrementAndGet() == 0) {
                    IServiceDataObject reqSDO = (IServiceDataObject) item.
                            getLocalVariable("multicast.request.sdo");
                    // The aggregator class comes from the multicast node's "aggregationImpl"
                    // property and is loaded anew at each aggregation.
                    String impl = proxyNode.getProperty("aggregationImpl");
                    IAsynMulticastAggregation aggregationImpl =
                            loadAggregationImpl(impl);
                    // Gives the aggregator the request data as it stood before the fork, next to
                    // the branch results.
                    ctx.setLocalizedValue("multicast.request.sdo",
                            reqSDO);
                    data = aggregationImpl.aggregation(resultList, ctx);
                    // Pops the multicast frame, so the main walk resumes with the multicast node's
                    // next sibling.
                    popStack(mainStack);
                    if (log.isDebugEnabled()) {
                        log.debug(proxyName + ": flowNo=" + flowNo + " NodeID: " +
                                proxyNode.getProxyID() + " 整个并发流程执行完毕！");
                    }
                    try {
                        if (isError.get(flowNo) != null &&
                                isError.get(flowNo).booleanValue()) {
                            IInterceptResult iresult = ProxyServiceInterceptorFactory.
                                    getInstance().getProxyServiceErrorInterceptor()
                                    .exam(data, ctx);
                            if (!iresult.isPassed()) {
                                // Same early reply as above, taking the root track from the stack
                                // that is removed from the map.
                                Stack<StackFrame> sf = stackMap.remove(flowNo);
                                TrackNode tn = sf.get(0).getTrackNode();
                                String fNo = ctx.getDelocalizedValue(
                                        "uuid");
                                tn.addVariable(
                                        "UniqueFlowNo", fNo);
                                ProxyTrackOutputFactory.getOutput().output(tn);
                                isError.remove(flowNo);
                                enterFrame(data, ctx);
                                return data;
                            }
                        }
                        callStack(mainStack, data, ctx, false);
                    } catch (ProxyException e) {
                        stackMap.remove(flowNo);
                        throw e;
                    }

                }
            }
        }
        return data;
    }

    /**
     * Restores the parent flow number on a branch context by cutting off the last "&" suffix, e.g.
     * "F1&n7" becomes "F1". A value without "&" makes substring throw.
     */
    private void recoverProxyFlowNo(IBaseContext ctx) {

        ITransferableContext newContext = (ITransferableContext) ctx;
        String childFlowNo = newContext.removeDelocalizedValue("UniqueFlowNo");
        String proxyFlowNo = childFlowNo.substring(0, childFlowNo.lastIndexOf("&"));
        ((ITransferableContext) ctx).setDelocalizedValue("UniqueFlowNo",
                proxyFlowNo, PropertyType.PARAMVAR);
    }


    /**
     * Walks the stack until a node is waiting on an asynchronous call or the stack is empty. Only
     * an empty main stack ends the flow: its stack entry is removed and the reply is sent. An
     * empty branch stack is only logged here, and the caller adds the result and aggregates.
     */
    private void callStack(Stack<StackFrame> stack, IServiceDataObject data,
                           IBaseContext context, boolean isMulticast) throws ProxyException {
        // excuteNode returns true when an asynchronous call or a multicast fork is in flight, and
        // false when it descended into a child or popped a frame, in which case the loop goes on
        // with the new top.
        while (!excuteNode(stack, data, context)) {
            if (!stack.empty()) {
                continue;
            }

            String flowNo;
            if (!isMulticast) {
                flowNo = context.getDelocalizedValue("uuid");
                if (log.isDebugEnabled()) {
                    log.debug("流水号 : " + flowNo + "对应的代理服务[" + proxyName +
                            "] 流程执行完毕！");
                }
                stackMap.remove(flowNo);
                enterFrame(data, context);
            } else {
                flowNo = context.getDelocalizedValue("UniqueFlowNo");
                if (log.isDebugEnabled()) {
                    log.debug(proxyName + "：  flowNo=" + flowNo + " 并发流程的一个子流程执行完毕！");
                }
            }
            break;
        }
    }

    /**
     * Carries on the top frame from its saved "index", one child at a time. Returns false after
     * pushing a child that has children, so the caller walks that child next, and after popping
     * this frame once its children are done. Returns true after sending a service call or forking
     * a multicast, with the waiting node left on top for invoke to pop. Break and continue flags
     * on the context end the child loop early.
     */
    private boolean excuteNode(Stack<StackFrame> stack, IServiceDataObject data,
                               IBaseContext context) throws ProxyException {
        StackFrame item = stack.peek();
        IProxyNode node = item.getProxyNode();
        List<IProxyNode> nodeList = node.getChildren();
        if (nodeList != null && nodeList.size() > 0) {
            // The index of the last child started is kept on the frame, so a resumed frame picks
            // up at the next child.
            Object index = item.getLocalVariable("index");
            int i = 0;
            if (index != null) {
                i = (Integer) index + 1;
            }
            // A set break or continue flag stops the child loop, and the frame is popped below as
            // if all its children were done.
            for (; i < nodeList.size() && !isBreak(context) && !isContinue(context);
                 i++) {
                IProxyNode child = nodeList.get(i);
                // Saved before the child runs, so an asynchronous return or a descent resumes
                // after this child.
                item.addLocalVariable("index", i);
                boolean doSubNode = true;
                pushNode(stack, child);
                switch (child.getNodeType()) {
                    case 4:
                        // 条件分支节点
                        doSubNode = doIF(data, context, child);
                        if (log.isDebugEnabled()) {
                            log.debug("节点 " + child.getNodeName() + ": " +
                                    child.getProxyID() + " 判断结果是：" + doSubNode);
                        }
                        break;
                    case 2:

                        // 抛出事件，进行异步的下一个节点的调用；
                        boolean isAsynSend = doService(data, context, stack.peek());
                        // true means the call was sent and the reply will come through invoke;
                        // false means a base service ran inline and the walk goes on.
                        if (isAsynSend) {

                            return true;
                        } else {
                            // 已完成调用，弹出堆栈，继续同步调用；

                            popStack(stack);
                            continue;
                        }
                    case 13:
                        // 抛出事件，进行异步的多路并发调用；
                        doMulticast(stack, data, context, child);
                        return true;
                    case 10:
                        // 跳出循环
                        doBreak(data, context, child);
                        // Break and continue only set a flag on the context; the enclosing frames
                        // see it through isBreak or isContinue.
                        popStack(stack);
                        continue;
                    case 11:
                        // 继续下一次循环
                        doContinue(data, context, child);
                        popStack(stack);
                        continue;
                    case 16:
                        // 循环节点
                        doSubNode = doLoopNode(data, context, child);

                }

                // doSubNode is true for nodes the switch does not handle, so their children are
                // always walked.
                if (doSubNode) {
                    if (hasChildrenNode(child)) {
                        return false;
                    } else {
                        // 没有孩子节点，把节点弹出栈
                        popStack(stack);
                    }
                } else {
                    // A false condition or a loop whose test ends it is popped without walking its
                    // children.
                    StackFrame loopFrame = popStack(stack);
                    // For a loop, the last child of the parent's track node is removed as well.
                    if (child.getNodeType() == 16) {
                        List<TrackNode> children = loopFrame.getTrackNode().getParent().getChildren();
                        if (children.size() > 0)
                            children.remove(children.size() - 1);
                    }
                }

            }
        }
        //栈桢弹出
        StackFrame frame = popStack(stack);

        //如果是根桢（所有的节点退出），则需要输出跟踪信息
        if (frame.getTrackNode().getParent() == null) {
            // Trace output mode read from the ESB config; "error" is the default and outputs the
            // trace only when the context has a "code" value, while any other mode always outputs
            // it.
            String pushmode = ESBConfig.getConfig().getProperty("proxy.track.push.mode", "error");
            boolean isPush = false;
            if ("error".equals(pushmode)) {
                String code = context.getDelocalizedValue("code");
                if (code != null)
                    isPush = true;

            } else {
                isPush = true;
            }
            if (isPush) {
                TrackNode root = frame.getTrackNode();
                String flowNo = context.getDelocalizedValue("uuid");
                root.addVariable("UniqueFlowNo", flowNo);
                ProxyTrackOutputFactory.getOutput().output(root);
            }
        }

        // When a loop frame ends, the parent's index is moved back one, so the next pass over the
        // parent starts that loop node again and re-tests its condition, e.g. loop at index 3:
        // index becomes 2 and the next pass starts at 3.
        IProxyNode tempNode = frame.getProxyNode();
        if (tempNode.getNodeType() == 16) {
            // A break clears its flag and returns without moving the index back, so the parent
            // goes on after the loop.
            if (isBreak(context)) {
                context.removeLocalizedValue("Proxy_Loop_Break");
                return false;
            }

            // A continue only clears its flag and then re-tests the loop like a normal end of
            // pass.
            if (isContinue(context)) {
                context.removeLocalizedValue("Proxy_Loop_continue");
            }
            StackFrame loop_parent = stack.peek();
            int index = (Integer) loop_parent.getLocalVariable("index");
            loop_parent.addLocalVariable("index", index - 1);//让父桢的index减一才可以正确判断，以便进行跳转操作
        }
        return false;
    }

    /**
     * Matches only the string "true", the value doContinue stores.
     */
    private boolean isContinue(IBaseContext context) {
        Object iscontinue = context.getLocalizedValue("Proxy_Loop_continue");
        return iscontinue == null ? false : "true".equals(iscontinue);
    }

    /**
     * Parses the value's text, so a Boolean true or the text "TRUE" in any case both count as a
     * break.
     */
    private boolean isBreak(IBaseContext context) {
        Object isBreak = context.getLocalizedValue("Proxy_Loop_Break");
        return isBreak == null ? false : Boolean.valueOf(isBreak.toString()).
                booleanValue();
    }

    /**
     * Only sets the flag, which the enclosing loop clears once it ends its pass.
     */
    private void doContinue(IServiceDataObject data, IBaseContext context,
                            IProxyNode child) {
        context.setLocalizedValue("Proxy_Loop_continue", "true");
    }

    private void doBreak(IServiceDataObject data, IBaseContext context, IProxyNode child) {
        context.setLocalizedValue("Proxy_Loop_Break", "true");
    }

    /**
     * Forks the multicast node on top of the stack: for each child it builds a stack holding that
     * child, a cloned context and a cloned copy of the data, then submits a MulticastRunTask. The
     * shared bookkeeping is put on the multicast frame before any branch starts, so no branch can
     * finish before the counter and maps exist.
     */
    private void doMulticast(Stack<StackFrame> stack, IServiceDataObject data,
                             IBaseContext context, IProxyNode child) {
        StackFrame multicastItem = stack.peek();
        List<IProxyNode> children = child.getChildren();
        int size = children.size();
        // A Vector because branch threads add results at the same time.
        multicastItem.addLocalVariable("multicast.result.list",
                new Vector<ServiceUnitData>(size));
        Map<String, Stack<StackFrame>> childStackMap =
                new ConcurrentHashMap<String, Stack<StackFrame>>();
        multicastItem.addLocalVariable("multicast.stackMap", childStackMap);
        multicastItem.addLocalVariable("multicast.request.sdo", data);
        // Counts unfinished branches; it is set to the full branch count before the first task is
        // submitted.
        multicastItem.addLocalVariable("multicast.number",
                new AtomicInteger(size));

        for (IProxyNode iProxyNode : children) {
            Stack<StackFrame> subStack = new StackWithTrack();
            pushNode(subStack, iProxyNode);
            // Links the branch's track node under the multicast node's, so the root trace includes
            // every branch.
            TrackNode multicastNode = multicastItem.getTrackNode();

            TrackNode subNode = subStack.peek().getTrackNode();
            subNode.setParent(multicastNode);
            multicastNode.addChild(subNode);

            String proxyID = iProxyNode.getProxyID();
            // Branches are keyed by proxy ID, so the branch children need distinct IDs for each to
            // get its own stack.
            childStackMap.put(proxyID, subStack);
            // A fresh context per branch, filled by cloning; a failed clone is only printed and
            // the branch still runs.
            ITransferableContext newContext = new PoolableBaseContext(
                    UUID.randomUUID().toString().replace('-', '0'));
            try {
                ContextBuildHelper.cloneContext(context, newContext);
                newContext.setLocalizedValue("mode",
                        context.getLocalizedValue("mode"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            newContext.removeDelocalizedValue("multicast.stack.id");
            // Lets invoke find this branch's stack when a reply arrives on this context.
            newContext.setDelocalizedValue("multicast.stack.id", proxyID,
                    PropertyType.CONSTANT);
            //创建子流水号
            createSubFlowNo(proxyID, newContext);
            IServiceDataObject newData = null;
            // Null data gives the branch null data; a failed clone also leaves it null.
            if (data != null) {
                try {
                    newData = data.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            executor.execute(new MulticastRunTask(multicastItem, subStack, newData,
                    newContext));
        }
    }

    /**
     * Tests a loop node before each pass, using its first child as the header. With the "iterator"
     * expression it walks the list named in "paramsIndexes", one element per pass; otherwise the
     * header's expression must evaluate to a Boolean. A passing test adds one to the pass count
     * kept on the context.
     */
    private boolean doLoopNode(IServiceDataObject data, IBaseContext context,
                               IProxyNode child) throws ProxyException {
        boolean doSubNode = false;
        int count = 0;
        // Pass count kept on the context as text; when absent it is created at 0.
        String callcount = context.getDelocalizedValue(
                "proxy.loop.callcount");
        if (callcount == null) {
            ((ITransferableContext) context).setDelocalizedValue
                    ("proxy.loop.callcount", count + "", PropertyType.PGLOBALVAR);
        } else {
            count = Integer.valueOf(callcount);
        }


        List<IProxyNode> children = child.getChildren();
        // The first child is the loop's condition header and must be a condition node when the
        // expression is evaluated.
        IProxyNode myHeader = children.get(0);

        log.info("判断分支条件：" + myHeader.getProperty(
                "paramsIndexes") + " 表达式：" +
                myHeader.getProperty("express"));
        if (myHeader.getProperty("express") == null) {
            ProxyException.setErrorCodeAndThrow("ESB-E-000004",
                    "参数:" + myHeader.getProperty("paramsIndexes") +
                            " 的表达式不能为空", null, log);
        } else if (myHeader.getProperty("express").
                equalsIgnoreCase("iterator")) {
            //如果是迭代器和结构体数组

            String key = myHeader.getProperty("paramsIndexes");
            // Takes the text after "=" as the path, e.g. "p=list[*].name" gives "list[*].name";
            // without "=", indexing [1] throws.
            String[] datas = key.split("=");
            key = datas[1];

            // The field name is the part before the first "[", e.g. "list".
            Object array = data.get(key.split("\\[")[0]);
            int size = 0;
            if (array == null) {
                log.warn(key.split("\\[")[0] + "字段在SDO中不存在");
            }
            // Only a LinkedList can be iterated; anything else, a missing field included, ends the
            // loop with a warning.
            if (array instanceof LinkedList) {

                LinkedList<IServiceDataObject> list = (LinkedList<IServiceDataObject>) array;
                size = list.size();

                //将当前的值设置到params中
                if (count < size) {

                    // The "*" becomes the pass count, e.g. pass 0 reads "list[0].name" and stores
                    // its text as "proxy.loop.params".
                    String path = key.replace("*", count + "");
                    ((ITransferableContext) context).setDelocalizedValue
                            ("proxy.loop.params", data.get(path).toString(), PropertyType.PGLOBALVAR);
                    doSubNode = true;

                }
            } else {
                log.warn(key.split("\\[")[0] + "不是数组，不能进行迭代");
            }
        } else {
            //普通的循环判断

            IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
            // The header resolves its parameter values from the data and context, and the
            // expression is evaluated against them.
            Map<String, Object> values = cNode.getValuesMap(data, context);
            String express = getEvalHeader(myHeader.getProperty(
                    "express"));
            Object result = SimpleEvalTool.eval(values, express);
            if (result instanceof Boolean) {
                if ((Boolean) result) {
                    doSubNode = true;
                }
            } else {
                ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式：" +
                        express + " 返回结果类型不是布尔类型.", null, log);
            }

        }

        if (log.isDebugEnabled())
            log.debug("循环节点 " + child.getNodeName() + ": " + child.getProxyID() +
                    " 判断结果是：" + doSubNode);
        // The count goes up only when the body will run, so it equals the number of passes
        // started.
        if (doSubNode) {
            count++;
            ((ITransferableContext) context).setDelocalizedValue
                    ("proxy.loop.callcount", count + "", PropertyType.PGLOBALVAR);
            if (log.isDebugEnabled())
                log.debug("循环节点 " + child.getNodeName() + ": " + child.getProxyID() +
                        " 开始执行第   [" + count + "]   次");
        }
        return doSubNode;
    }

    /**
     * True only for a non-null, non-empty child list.
     */
    private boolean hasChildrenNode(IProxyNode node) {
        List<IProxyNode> children = node.getChildren();
        if (children != null && children.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each push wraps the node in a new frame with no local variables.
     */
    private void pushNode(Stack<StackFrame> stack, IProxyNode child) {

        if (log.isDebugEnabled()) {
            log.debug("push  node " + child.getNodeName() + " : " +
                    child.getProxyID() + " to stack!");
        }
        stack.push(new StackFrame(child));
    }

    /**
     * Returns the popped frame, so callers can read its track node or node type.
     */
    private StackFrame popStack(Stack<StackFrame> stack) {
        StackFrame frame = stack.pop();
        if (log.isDebugEnabled()) {
            IProxyNode pItem = frame.getProxyNode();
            log.debug("POP节点 " + pItem.getNodeName() + " : " + pItem.getProxyID());
        }
        return frame;
    }

    /**
     * Marks the context as a reply and runs the adaptor frame task on the current thread to send
     * the data back.
     */
    private void enterFrame(IServiceDataObject data, IBaseContext context) {
        context.setLocalizedValue("isReply", true);
        context.setLocalizedValue("mode", 1);
        AsynFrameRunnable task = new AsynFrameRunnable(data, context);
        task.run();
    }

    /**
     * Calls the service named by the node. Business and proxy services are sent asynchronously and
     * return true, and the walk waits for their reply through invoke. A base service runs inline
     * through the service container and returns false, so the walk goes on at once.
     */
    private boolean doService(IServiceDataObject data, IBaseContext context,
                              StackFrame frame) throws ProxyException {
        IProxyNode proxyNode = frame.getProxyNode();
        boolean isAsynSend = true;
        String serviceName = proxyNode.getServiceID();

        log.info("代理服务开始调用 <<" + serviceName + ">>");
        IServiceCell cell = null;
        cell = LscManagerContainer.getInstance().getSrvCell(serviceName);

        ServiceType st = null;

        // A service with no registered cell is treated as a business service and sent out.
        if (cell == null) {
            st = ServiceType.BUSINESS;
        } else {
            st = (ServiceType) cell.getServiceProperty("serviceType");
        }
        switch (st) {
            case BUSINESS:
            case PROXY:
                try {
                    // A runtime error from the send becomes a ProxyException, so the caller's
                    // cleanup still runs.
                    AsynProcessHelper.getInstance().send(frame, data, context);
                } catch (RuntimeException e) {
                    // a failed enqueue ends the flow through the ProxyException path, which
                    // drops its stack entry
                    throw new ProxyException(e);
                }
                break;
            case BASE:
                // Any exception from the inline call ends the walk as a ProxyException.
                try {
                    IService impl = ServiceContainer.getInstance().getService(
                            serviceName);
                    impl.invoke(data, context);
                    isAsynSend = false;
                } catch (Exception e) {
                    throw new ProxyException(e);
                }
            default:
        }
        return isAsynSend;
    }

    /**
     * Appends "&" and the branch's proxy ID to the flow number, e.g. "F1" becomes "F1&n7";
     * recoverProxyFlowNo undoes it.
     */
    private void createSubFlowNo(String proxyID, ITransferableContext newContext) {
        String flowNo = newContext.removeDelocalizedValue("UniqueFlowNo");
        flowNo = flowNo + "&" + proxyID;
        newContext.setDelocalizedValue("UniqueFlowNo", flowNo, PropertyType.PARAMVAR);

    }

    /**
     * Evaluates a condition node's first child as its header; returns true only when the
     * expression yields Boolean true, and throws ESB-E-000004 when the expression is missing or
     * not Boolean.
     */
    private boolean doIF(IServiceDataObject data, IBaseContext context,
                         IProxyNode proxyNode) throws ProxyException {
        boolean doWhen = false;
        List<IProxyNode> children = proxyNode.getChildren();
        IProxyNode myHeader = children.get(0);
        log.info("判断分支条件：" + myHeader.getProperty(
                "paramsIndexes") + " 表达式：" +
                myHeader.getProperty("express"));
        IProxyConditionNode cNode = (IProxyConditionNode) myHeader;
        // The values are resolved before the expression is checked for null.
        Map<String, Object> values = cNode.getValuesMap(data, context);
        if (myHeader.getProperty("express") == null) {
            ProxyException.setErrorCodeAndThrow("ESB-E-000004",
                    "参数:" + myHeader.getProperty("paramsIndexes") +
                            " 的表达式不能为空", null, log);
        } else {
            String express = getEvalHeader(myHeader.getProperty(
                    "express"));
            Object result = SimpleEvalTool.eval(values, express);
            if (result instanceof Boolean) {
                if ((Boolean) result) {
                    doWhen = true;
                }
            } else {
                ProxyException.setErrorCodeAndThrow("ESB-E-000004", "表达式：" +
                        express + " 返回结果类型不是布尔类型.", null, log);
            }
        }
        return doWhen;
    }

    /**
     * Strips every "$", "{" and "}" from the expression, e.g. "${amount}>100" becomes
     * "amount>100".
     */
    private String getEvalHeader(String myheader) {

        return myheader.replaceAll(("[${]"), "").replaceAll(("[}]"), "");
    }

    /**
     * Walks one multicast branch on a pool thread until it waits on a call or finishes. A branch
     * that ends at once, or fails, goes through the same result, counter and aggregation steps as
     * a branch that finishes in invoke.
     */
    class MulticastRunTask implements Runnable {
        private StackFrame stack;
        private Stack<StackFrame> childstack;
        private IServiceDataObject data;
        private IBaseContext context;

        public MulticastRunTask(StackFrame stack, Stack<StackFrame> childstack,
                                IServiceDataObject data, IBaseContext context) {
            this.stack = stack;
            this.data = data;
            this.context = context;
            this.childstack = childstack;
        }

        public void run() {
            // Relies on the cloned context keeping the parent's "uuid", since it keys stackMap and
            // isError.
            String flowNo = context.getDelocalizedValue("uuid");
            UniqueFlowNoGetter.setUniqueFlowNo(flowNo);
            StackFrame item;
            IProxyNode proxyNode;
            try {
                try {
                    // If a call is in flight, the stack stays non-empty and the rest of the branch
                    // runs later through invoke.
                    callStack(childstack, data, context, true);
                } catch (ProxyException e) {
                    // A failed branch ends here with its error, like a branch whose reply carried
                    // one.
                    log.error("执行并发调用" + childstack.peek().getProxyNode(), e);
                    setError(context, e);
                    childstack.clear();
                }

                // 子流程运行到栈底，执行完毕
                if (childstack.empty()) {
                    if (!ESBCodes.isSuccessful(context)) {
                        isError.put(flowNo, new Boolean(true));
                    }
                    // The main stack is read only here; it is needed only if this branch is the
                    // last one and must resume the flow.
                    Stack<StackFrame> mainStack = stackMap.get(flowNo);
                    item = stack;
                    proxyNode = item.getProxyNode();
                    String stackId = context.getDelocalizedValue("multicast.stack.id");
                    Map<String, Stack<StackFrame>> childStackMap = (Map<String, Stack<StackFrame>>) item.
                            getLocalVariable("multicast.stackMap");
                    List<ServiceUnitData> resultList = (List<ServiceUnitData>) item.
                            getLocalVariable("multicast.result.list");
                    AtomicInteger atomicInt = (AtomicInteger) item.getLocalVariable(
                            "multicast.number");
                    //去掉子流水号后缀
                    recoverProxyFlowNo(context);
                    resultList.add(new ServiceUnitData(data, context));
                    childStackMap.remove(stackId);
                    // The same last-branch test as in invoke, so whichever thread finishes last
                    // aggregates exactly once.
                    if (atomicInt.decrementAndGet() == 0) {
                        IServiceDataObject reqSDO = (IServiceDataObject) item.
                                getLocalVariable("multicast.request.sdo");
                        String impl = proxyNode.getProperty("aggregationImpl");
                        IAsynMulticastAggregation aggregationImpl = loadAggregationImpl(impl);
                        // The aggregator sees the request from before the fork next to the branch
                        // results.
                        context.setLocalizedValue("multicast.request.sdo", reqSDO);

                        data = aggregationImpl.aggregation(resultList, context);
                        // Pops the multicast frame, so the main walk resumes with its next
                        // sibling.
                        popStack(mainStack);
                        if (log.isDebugEnabled()) {
                            log.debug(proxyName + ": flowNo=" + flowNo + " NodeID: " + proxyNode.getProxyID() + " 整个并发流程执行完毕！");
                        }

                        try {
                            if (isError.get(flowNo) != null && isError.get(flowNo)) {
                                IInterceptResult iresult = ProxyServiceInterceptorFactory.getInstance().
                                        getProxyServiceErrorInterceptor().exam(data, context);
                                if (!iresult.isPassed()) {
                                    Stack<StackFrame> sf = stackMap.remove(flowNo);
                                    TrackNode tn = sf.get(0).getTrackNode();
                                    String fNo = context.getDelocalizedValue("uuid");
                                    tn.addVariable("UniqueFlowNo", fNo);
                                    ProxyTrackOutputFactory.getOutput().output(tn);
                                    isError.remove(flowNo);
                                    enterFrame(data, context);
                                    return;
                                }
                            }
                            // Resumes the main flow on this pool thread; it may again stop at an
                            // asynchronous call.
                            callStack(mainStack, data, context, false);
                        } catch (ProxyException e) {
                            stackMap.remove(flowNo);
                            throw e;
                        }

                    }
                }
            } catch (ProxyException e) {
                // The main stack failed after the aggregation: the flow replies with the error.
                log.error("执行并发调用" + stack.getProxyNode(), e);
                setError(context, e);
                enterFrame(data, context);
            }
        }
    }

    /**
     * Puts a proxy exception on the context as the flow's error, ESB-E-000004 when it has no code.
     */
    private static void setError(IBaseContext context, ProxyException e) {
        AdaptorHelper.setError(context, e.getErrorCode() != null ? e.getErrorCode() : "ESB-E-000004",
                e.getErrorMsg());
    }

    /**
     * Loads the named class and creates it with its no-argument constructor; on any of the caught
     * failures it prints the stack trace and returns null.
     */
    private IAsynMulticastAggregation loadAggregationImpl(String impl) {
        IAsynMulticastAggregation aggregation = null;
        try {
            Class classs = JavaCompiler.loadClass(impl);
            aggregation = (IAsynMulticastAggregation) classs.newInstance();
        } catch (JavaCompilerException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return aggregation;
    }

    public static void main(String[] args) throws Exception {

    }
}
