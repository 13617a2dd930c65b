package com.dc.esb.container.protocol.ibmq;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ibmq.connector.IbmQSRConnector;
import com.dc.esb.container.sclite.PoolableBaseContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs an IBM MQ client connector on its own, outside a container: the protocol XML is named by
 * the system property ibmq.config, and each line read from standard input is sent as one request
 * whose answer is printed.
 */
public class ClientAloneRunner implements Runnable {

    public void run() {
        IbmQSRConnector connector = new IbmQSRConnector();
        try {
            // The default "ibmq.xml" is resolved against the working directory.
            Reader reader = new FileReader(System.getProperty("ibmq.config", "ibmq.xml"));
            try {
                connector.setConfig(new IbmQProtocolProcessor().read(reader));
            } finally {
                reader.close();
            }
            connector.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // The context ID is the current time in milliseconds, so two lines read within the
                // same millisecond get the same ID.
                IBaseContext context = new PoolableBaseContext(String.valueOf(System.currentTimeMillis()));
                // Lines are always sent as UTF-8, whatever contentEncoding the protocol sets.
                ContextDataHelper.injectOriginalData(context, line.getBytes("UTF-8"));
                Object answer = connector.send(context);
                // A byte[] answer is decoded as UTF-8; any other answer is printed through its
                // toString().
                System.out.println(answer instanceof byte[] ? new String((byte[]) answer, "UTF-8") : answer);
            }
            connector.stop();
        } catch (Exception e) {
            // Any failure, including a missing config file, ends the run with a stack trace.
            e.printStackTrace();
        }
    }
}
