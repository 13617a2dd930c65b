/*
 * Turns management commands into Statements and sends them to a lurker server on localhost. Each
 * method builds its Statement through StatementFactory, then opens a new LurkerClientImpl on port,
 * so every command uses its own connection. A method returns the server's reply, or throws
 * IOException if the connection or exchange fails. Commands with several arguments join them into
 * one expression, using "#" between fields.
 */
package com.dc.esb.container.lurker.impl;

import java.io.IOException;

/**
 * Sends management statements to the local lurker server on the given port.
 */
public class CommandCenter {

    /**
     * The only constructor overwrites this default, and that constructor is package-private;
     * CommandFactory creates instances for ports 10000 and 10001.
     */
    public int port = 10000;

    CommandCenter(int port) {
        this.port = port;
    }

    public Statement addContribution(String location, String type) throws IOException {
        // For location "a.jar" and type "jar", the expression is "a.jar#jar".
        String expression = location + "#" + type;
        Statement statement = StatementFactory.newAddContributionStatement(expression);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement delContribution(String contributionName) throws IOException {
        Statement statement = StatementFactory.newDelContributionStatement(contributionName);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement startContribution(String contributionName) throws IOException {
        Statement statement = StatementFactory.newStartContributionStatement(contributionName);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement stopContribution(String contributionName) throws IOException {
        Statement statement = StatementFactory.newStopContributionStatement(contributionName);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement startService(String servicename) throws IOException {
        Statement statement = StatementFactory.newStartServiceStatement(servicename);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement stopService(String servicename) throws IOException {
        Statement statement = StatementFactory.newStopServiceStatement(servicename);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement addDynService(String serviceid, String serviceType, String serviceImpl) throws IOException {
        // Three fields, for example "s1#typeA#impl.Cls".
        String expression = serviceid + "#" + serviceType + "#" + serviceImpl;
        Statement statement = StatementFactory.newAddDynServiceStatement(expression);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement delDynService(String serviceid) throws IOException {
        Statement statement = StatementFactory.newDelDynServiceStatement(serviceid);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement addFlow(String flowname, String[] services, boolean[] forcedExec) throws IOException {
        // Rejects null arrays, arrays of different lengths and empty arrays before any connection
        // is opened, so every service has a matching forced flag.
        if (services == null || forcedExec == null || services.length != forcedExec.length || services.length == 0)
            throw new IOException("Illegal services or forcedExec");
        // expression format: flowname#service1:forced#service2:forced...
        StringBuffer sb = new StringBuffer();
        sb.append(flowname).append("#");
        for (int i = 0; i < services.length; i++) {
            sb.append(services[i]).append(":").append(forcedExec[i]).append("#");
        }
        // Drops the trailing "#" left by the loop. For "ddd" with services 1111 and 222, both not
        // forced, the loop builds "ddd#1111:false#222:false#", which becomes
        // "ddd#1111:false#222:false".
        String expression = sb.substring(0, sb.length() - 1);

        Statement statement = StatementFactory.newAddFlowStatement(expression);
        return new LurkerClientImpl(port).send(statement);
    }

    public Statement delFlow(String flowname) throws IOException {
        Statement statement = StatementFactory.newDelFlowStatement(flowname);
        return new LurkerClientImpl(port).send(statement);
    }


    /**
     * Sends a sample flow to port 10000 and prints the reply. It fails with an IOException if
     * nothing is listening on that port.
     */
    public static void main(String[] args) throws Exception {
        System.out.println((new CommandCenter(10000)).addFlow("ddd", new String[]{"1111", "222"}, new boolean[]{false, false}));
    }

}
