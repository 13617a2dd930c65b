/*
 * Delivers messages through in-process shared queues from SharedQueueManager instead of a network
 * transport. send stamps routing headers and adds an InnerMessage to the request, response or
 * mailbox queue, chosen by the short-circuit flag and by whether this node is of type 1.
 * startProviderListener starts one NoRouterConsumerListener per queue of a response or request
 * circle to consume them. A single lazily built instance owns the thread pool those listeners use
 * by default.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.HalfConcurrentQueue;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;
import com.renribex.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class MiddleOperationClient extends ConsumerClient implements ISDOClientHandler {
  private static volatile MiddleOperationClient client = null;
  /**
   * Node type 1 is treated as the "in" side; every other type counts as out here.
   */
  private boolean isIn = (1 == ESBConfig.getConfig().getNodeType());
  private boolean shortCircurt = false;
  private ExecutorService pool = null;
  private MyLog log = MyLogHelper.getFactory().getLog(MiddleOperationClient.class);

  private MiddleOperationClient() {
    // When this system property is true, send bypasses the mailbox and writes straight to the
    // request or response queue.
    shortCircurt = "true".equals(System.getProperty("com.dc.inout.shortcircurt"));
  }

  private void initExecutor() {
    // Uses 10 threads unless thread_pool_size is set; a non-numeric value makes parseInt throw
    // NumberFormatException.
    int poolSize = 10;
    String _poolSize = ESBConfig.getConfig().getProperty("thread_pool_size");
    if (_poolSize != null) {
      poolSize = Integer.parseInt(_poolSize);
    }

    // Threads are named by side and a running count, e.g. pool-MemeoryQueueQueueHandler-in0, then
    // in1, for a node not of type 2.
    final String location = ESBConfig.getConfig().getNodeType() == 2 ? "out" : "in";
    pool =
        (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize,
            new ThreadFactory() {
              ThreadGroup tg = new ThreadGroup("pool-MemeoryQueueQueueHandler-" + location);
              int count = 0;

              public Thread newThread(Runnable r) {
                return new Thread(tg, r, "pool-MemeoryQueueQueueHandler-" + location + count++);
              }
            });
  }

  public static MiddleOperationClient newInstance() {
    if (client == null) {
      synchronized (MiddleOperationClient.class) {
        // The executor is built before the volatile field is set, so a thread that sees a non-null
        // client also sees its pool.
        if (client == null) {
          MiddleOperationClient created = new MiddleOperationClient();
          created.initExecutor();
          client = created;
        }
      }
    }
    return client;
  }

  public byte[] send(String fromServiceName, String callBackName, Object msg, long timeOut,
                     Properties appHeaders) throws UnknowServiceException {
    // Passes null for the delocalized map.
    return send(fromServiceName, callBackName, msg, timeOut,
        appHeaders, null);
  }

  // 检查是否有超时间的标志
  private void checkTimeOutFlag(Properties pro, long defaultTimeOut) {
    // A non-blank timeout header is left as is; otherwise the queue's timeout times 1000 is
    // stored, e.g. 30 becomes "30000".
    String _t = pro.getProperty("timeout");
    if (_t != null && _t.trim().length() > 0) {
      return;
    }
    pro.setProperty("timeout", String.valueOf(defaultTimeOut * 1000));
  }

  @Override
  public void close() {
  }

  @Override
  public Executor getExecutor() {
    return pool;
  }

  @Override
  public void reset(String toServiceName) throws JMSException, NamingException,
      UnknowServiceException {
  }

  @Override
  public byte[] send(String toServiceName, byte[] msg, long timeOut,
                     Properties appHeaders) throws JMSException, UnknowServiceException,
      NamingException, IllegalAppHeaderException {
    return null;
  }

  @Override
  public void sendOneWay(String toSvcName, byte[] msg, long timeOut, Properties appHeaders)
      throws JMSException, UnknowServiceException, NamingException, IllegalAppHeaderException {
  }

  @Override
  public void setConfig(IClientConfig cfg) {
  }

  @Override
  public void setExecutor(Executor exs) {
  }

  @Override
  public void setSecurityFlag(boolean flag) {
  }

  @Override
  public void startProviderListener(IServiceHandler handler, Executor executor,
                                    String messageSelector) throws JMSException, UnknowServiceException, NamingException {
    // Falls back to this client's pool when no executor is given. The executor must be an
    // ExecutorService and the handler a MemoryRouterIServiceHandler, or the casts below throw
    // ClassCastException.
    executor = (executor != null ? executor : pool);
    int containerType = ESBConfig.getConfig().getNodeType();
    CircleLinked<BlockingQueueAgent<InnerMessage>> circle;
    // Type 1 nodes consume the response circle; all others consume the request circle.
    if (containerType == 1) {
      circle = SharedQueueManager.getInstance().getRespCircleLinked();
    } else {
      circle = SharedQueueManager.getInstance().getReqCircleLinked();
    }
    // getSize consecutive next calls step once through every queue in the circle, giving each its
    // own listener and receive thread.
    for (int i = 0; i < circle.getSize(); i++) {
      BlockingQueueAgent<InnerMessage> next = circle.next();
      NoRouterConsumerListener noRouterConsumerListener =
          new NoRouterConsumerListener(next,
              (ExecutorService) executor, (MemoryRouterIServiceHandler) handler);
      noRouterConsumerListener.start();
      // Only type 2 nodes attach a timeout scanner, which the listener checks per message at
      // dispatch.
      if (containerType == 2) {
        noRouterConsumerListener.setTimeOutController(new ReqQueueTimeOutScanner(null));
      }
    }

  }

  @Override
  public byte[] send(String fromServiceName, String callBackName, byte[] msg, long timeOut,
                     Properties appHeaders) throws JMSException, UnknowServiceException,
      NamingException, IllegalAppHeaderException {
    // Widening to Object makes the call below resolve to the Object overload rather than back to
    // this byte[] one.
    Object obj = msg;
    return send(fromServiceName, callBackName, obj, timeOut, appHeaders);
  }

  public byte[] send(String fromServiceName, String callBackName, Object msg, long timeOut,
                     Properties appHeaders, Map delocalized) throws UnknowServiceException {
    // appHeaders is modified in place and must not be null; MXSD_TO and MXSD_FROM are set only
    // when the matching argument is given.
    if (callBackName != null) {
      if (log.isDebugEnabled()) {
        log.debug("MXSD_TO为空");
      }
      appHeaders.setProperty("MXSD_TO", callBackName);
    }
    appHeaders.setProperty("MXSD_DISTINCT_FROM", ESBConfig.getConfig()
        .getProperty("com.renribex.esb.client.location"));
    if (fromServiceName != null) {
      if (log.isDebugEnabled()) {
        log.debug("MXSD_FROM为空");
      }
      appHeaders.setProperty("MXSD_FROM", fromServiceName);
    }
    InnerMessage para = new InnerMessage(callBackName, msg, appHeaders, delocalized);
    BlockingQueueAgent<InnerMessage> request = null;
    // In short-circuit mode an in node writes to the request queue and others write to the
    // response queue. Otherwise every message goes to the mailbox queue, and non-in nodes mark it
    // with MXSD_REPLY_TAG.
    if (shortCircurt) {
      if (isIn) {
        request = SharedQueueManager.getInstance().getReqQueue();
      } else {
        request = SharedQueueManager.getInstance().getRespQueue();
      }
    } else {
      if (!isIn) {
        para.getAppHeaders().setProperty("MXSD_REPLY_TAG", "true");
      }
      request = SharedQueueManager.getInstance().getMailBoxQueue();
    }
    request.getMaxCount();
    HalfConcurrentQueue queue = request.getQueue();
    para.getAppHeaders()
        .setProperty("sendtime", String.valueOf(System.currentTimeMillis()));
    // sendtime is stamped just before the timeout default is applied, both on the message's own
    // headers.
    checkTimeOutFlag(para.getAppHeaders(), request.getTimeOut());
    // Any failure to add, not only a full queue, is reported as UnknowServiceException.
    try {
      queue.add(para);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new UnknowServiceException("HalfConcurrentQueue is full.");
    }
    if (log.isDebugEnabled()) {
      log.debug("send message to memeoryQ with id[" + queue + "].");
    }
    // The method returns null once the message is queued; no reply is awaited here.
    return null;
  }

}
