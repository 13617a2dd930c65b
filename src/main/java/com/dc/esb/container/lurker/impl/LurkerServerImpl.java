/*
 * Runs a loopback-only management listener that takes one serialized Statement per connection,
 * carries out the requested service, contribution, flow or dynamic-service change, and sends the
 * same Statement back with its status and message filled in. start binds the socket on a
 * background thread and hands each accepted connection to its own ServerRunnable thread.
 * ServerRunnable.run reads the whole request, limits deserialization to the Statement class, picks
 * a handler by the statement's object code, and writes the result back. Each handler picks an
 * action, parses the expression text if the action needs it, and calls the service manager, domain
 * manager or flow config.
 */
package com.dc.esb.container.lurker.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;
import com.dc.esb.container.core.frame.IAdaptorFlowRaft;
import com.dc.esb.container.deployment.impl.lsc.ServiceCell;
import com.dc.esb.container.deployment.interfaces.IDomainManager;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.lurker.ILurkerServer;
import com.dc.esb.container.service.ServiceType;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts serialized management statements over a socket and applies them.
 * Status 2 marks success, 3 marks failure.
 */
public class LurkerServerImpl implements ILurkerServer {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LurkerServerImpl.class);
    /**
     * Chosen once per instance from the node type: an ESB_IN_NODE listens on 10000, any other node
     * type on 10001.
     */
    private int port = (ESBConfig.getConfig().getNodeType() == ContainerConstants.ESB_IN_NODE) ? 10000 : 10001;

    @Override
    public void start() throws ConfigException {
        // The accept loop runs on its own thread, so start returns at once and reports no bind
        // failure to its caller; such a failure only shows up as a printed stack trace.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bound to the localhost address with a backlog of 50, so only connections
                    // from the same machine reach the accept loop.
                    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
                    if (log.isDebugEnabled())
                        log.debug("Lurker started on port " + port + " ......");
                    // The loop has no exit; only an IOException from bind or accept ends it, and
                    // then the listener stops for good.
                    while (true) {
                        Socket client = server.accept();
                        // One thread per connection, so a slow client never blocks accept or other
                        // requests.
                        new Thread(new ServerRunnable(client), "Thread-LurkerServerImpl").start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Handles exactly one connection: it reads one request, sends one response, then closes the
     * socket.
     */
    private class ServerRunnable implements Runnable {
        private Socket socket = null;
        /**
         * Holds the request and is then replaced by the handler's return value, which is the same
         * object with status and message set.
         */
        private Statement statement = null;

        ServerRunnable(Socket s) {
            this.socket = s;
        }

        @Override
        public void run() {
            try {
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                // Reads until end of stream, so a client must shut down its output side after
                // writing the request, or this read blocks and no reply is sent.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] cache = new byte[1024];
                int len = -1;
                while ((len = is.read(cache)) != -1)
                    baos.write(cache, 0, len);
                byte[] request = baos.toByteArray();
                // a request is a Statement alone: no other class is read from the socket
                statement = (Statement) new ObjectInputStream(new ByteArrayInputStream(request)) {
                    // Every class descriptor in the stream passes this check, so a Statement whose
                    // fields hold objects of any other class fails to deserialize (strings are
                    // written without a class descriptor).
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!Statement.class.getName().equals(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "not a statement");
                        return super.resolveClass(desc);
                    }
                }.readObject();

                // statement objects: 111 service, 112 contribution, 114 flow, 115 dynamic service
                switch (statement.getObject()) {
                    case Statement.SERVICE_OBJECT:
                        statement = serviceLurker(statement);
                        break;
                    case Statement.CONTRIBUTION_OBJECT:
                        statement = contributionLurker(statement);
                        break;
                    case Statement.FLOW_OBJECT:
                        statement = flowLurker(statement);
                        break;
                    case Statement.DYN_SERVICE_OBJECT:
                        statement = dynServiceLurker(statement);
                        break;
                    default:
                        // An unknown object code still gets a reply: the request comes back marked
                        // as failed.
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Unsupported statement object");
                }

                // Goes to standard output, not to the class logger, and runs on every request
                // whatever the debug setting.
                System.out.println("Response is " + statement);

                // The reply is the request object itself, serialized again, so the client gets
                // back its own action and expression along with the new status and message.
                os.write(ObjectHelper.objectToByteArray(statement));
                os.flush();
                // Half-closes the socket so a client that reads to end of stream knows the
                // response is complete.
                socket.shutdownOutput();
            } catch (IOException | ClassNotFoundException e) {
                // A read or deserialization failure, including a rejected class, sends no reply;
                // the client only sees the connection close.
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds services to, or removes them from, a contribution tagged "dynamic". Any exception,
         * including a malformed expression, becomes a failed status carrying the exception
         * message.
         */
        private Statement dynServiceLurker(Statement statement) {
            try {
                IServiceManager manager = ServiceFactory.createDefaultServiceFactory().getServiceManager();

                switch (statement.getAction()) {
                    case Statement.ADD_ACTION:
                        // expression format: serviceid#serviceType#impl
                        String expression = statement.getExpression();
                        // Example: "svcA#PROXY#com.x.Impl" splits into three parts: name svcA,
                        // type PROXY, impl com.x.Impl. Since split drops trailing empty parts,
                        // "svcA#BASE#" yields two parts and is rejected.
                        String[] strs = expression.split("#");
                        if (strs.length != 3) throw new Exception("Illegal expression: " + expression);
                        ServiceType st = null;
                        // The match is case-sensitive here, unlike the contribution handler, so
                        // "base" is rejected.
                        if ("BASE".equals(strs[1])) {
                            st = ServiceType.BASE;
                        } else if ("BUSINESS".equals(strs[1])) {
                            st = ServiceType.BUSINESS;
                        } else if ("PROXY".equals(strs[1])) {
                            st = ServiceType.PROXY;
                        } else {
                            throw new Exception("Illegal servicetype: " + strs[1] + ", only BASE/BUSINESS/PROXY is allowed!");
                        }

                        ServiceCell cell = new ServiceCell();
                        cell.setServiceProperty("serviceType", st);
                        cell.setServiceName(strs[0]);
                        cell.setServiceProperty("impl", strs[2]);
                        // This tag is what DEL_ACTION checks, so removal here succeeds only for
                        // services tagged "dynamic".
                        cell.setServiceProperty("contribution", "dynamic");
                        manager.registerService(cell);
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Register service to dynamic contribution successfully......" + cell);
                        break;
                    case Statement.DEL_ACTION:
                        IServiceCell cell2 = manager.getService(statement.getExpression());
                        // A service that exists but lacks the "dynamic" tag gets the same
                        // not-found reply as a missing one, and it stays registered.
                        if (cell2 != null && "dynamic".equals(cell2.getServiceProperty("contribution"))) {
                            manager.removeService(statement.getExpression());
                            statement.setStatus(Statement.RESP_STATUS);
                            statement.setMessage("Remove service " + statement.getExpression() + " from dynamic contribution successfully......");
                        } else {
                            statement.setStatus(Statement.ERR_STATUS);
                            statement.setMessage("Can not find service " + statement.getExpression() + " in dynamic contribution......");
                        }
                        break;
                    default:
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Unsupported action: " + statement.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
                statement.setStatus(Statement.ERR_STATUS);
                statement.setMessage(e.getMessage());
            }
            return statement;
        }

        /**
         * Registers or deletes adaptor flows. Only ConfigException from the flow config is turned
         * into a failed status here.
         */
        private Statement flowLurker(Statement statement) {
            switch (statement.getAction()) {
                case Statement.ADD_ACTION:
                    // expression format: flowname#service1:forced#service2:forced...
                    String expression = statement.getExpression();
                    // Example: "orderFlow#svcA:true#svcB:false" gives flow orderFlow with two
                    // rafts: svcA marked forcedExec and svcB not. Text with no '#' gives a flow
                    // with zero rafts.
                    String[] strs = expression.split("#");
                    IAdaptorFlowRaft[] rafts = new IAdaptorFlowRaft[strs.length - 1];
                    String flowname = strs[0];
                    for (int i = 1; i < strs.length; i++) {
                        // The first colon splits a part, so "a:b:true" gives name "a" and flag
                        // text "b:true", which is not forced.
                        int index = strs[i].indexOf(":");
                        if (index != -1) {
                            rafts[i - 1] = AdaptorFactory.newRaft();
                            rafts[i - 1].setName(strs[i].substring(0, index));
                            // Only the exact text "true" sets forcedExec; the attribute is present
                            // or absent, and its value is just a placeholder object.
                            if ("true".equals(strs[i].substring(index + 1))) {
                                rafts[i - 1].setAttribute("forcedExec", new Object());
                            }
                        } else {
                            statement.setStatus(Statement.ERR_STATUS);
                            statement.setMessage("Invalid expression");
                            // Returns before registerFlow, so a bad part anywhere means nothing is
                            // registered, even if earlier parts were valid.
                            return statement;
                        }
                    }
                    try {
                        AdaptorFlowConfig.getInstance().registerFlow(flowname, rafts);
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Register the flow successfully......");
                    } catch (ConfigException e) {
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Add flow failed, caused by " + e.getMessage());
                    }
                    break;
                case Statement.DEL_ACTION:
                    try {
                        AdaptorFlowConfig.getInstance().deleteFlow(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Delete the flow successfully......");
                    } catch (ConfigException e) {
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Delete flow failed, caused by " + e.getMessage());
                    }
                    break;
                default:
                    statement.setStatus(Statement.ERR_STATUS);
                    statement.setMessage("Unsupported action: " + statement.getAction());
            }
            return statement;
        }

        /**
         * Starts or stops one service named by the whole expression; any exception from the
         * manager becomes a failed status with its message.
         */
        private Statement serviceLurker(Statement statement) {
            try {
                IServiceManager manager = ServiceFactory.createDefaultServiceFactory().getServiceManager();

                switch (statement.getAction()) {
                    case Statement.START_ACTION:
                        manager.startService(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Start service " + statement.getExpression() + " successfully......");
                        break;
                    case Statement.STOP_ACTION:
                        manager.stopService(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Stop service " + statement.getExpression() + " successfully......");
                        break;
                    default:
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Unsupported action: " + statement.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
                statement.setStatus(Statement.ERR_STATUS);
                statement.setMessage(e.getMessage());
            }
            return statement;
        }

        /**
         * Deploys, undeploys, starts or stops a contribution through the domain manager. Every
         * failure, including parse errors, becomes a failed status carrying the exception message.
         */
        private Statement contributionLurker(Statement statement) {
            try {
                IDomainManager manager = ServiceFactory.createDefaultServiceFactory().getDomainManager();

                switch (statement.getAction()) {
                    case Statement.ADD_ACTION:
                        // expression format: location#type
                        String[] strs = statement.getExpression().split("#");
                        // The match ignores case and falls back to BUSINESS, so "PROXY" or any
                        // other word deploys as BUSINESS.
                        ServiceType type = "BASE".equalsIgnoreCase(strs[1]) ? ServiceType.BASE : ServiceType.BUSINESS;
                        manager.deploy(strs[0], type);
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Deploy contribution [location=" + strs[0] + "; type=" + type + "] successfully......");
                        break;
                    case Statement.DEL_ACTION:
                        // Undeploy, start and stop all take the whole expression as the
                        // contribution identifier, with no parsing.
                        manager.undeploy(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Uneploy contribution " + statement.getExpression() + " successfully......");
                        break;
                    case Statement.START_ACTION:
                        manager.startContribution(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Start contribution " + statement.getExpression() + " successfully......");
                        break;
                    case Statement.STOP_ACTION:
                        manager.stopContribution(statement.getExpression());
                        statement.setStatus(Statement.RESP_STATUS);
                        statement.setMessage("Stop contribution " + statement.getExpression() + " successfully......");
                        break;
                    default:
                        statement.setStatus(Statement.ERR_STATUS);
                        statement.setMessage("Unsupported action: " + statement.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
                statement.setStatus(Statement.ERR_STATUS);
                statement.setMessage(e.getMessage());
            }
            return statement;
        }
    }
}
