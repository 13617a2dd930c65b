/*
 * Sends a context's original data to a CICS program through the easycics App client. send connects
 * with the configured host, port and credentials. It splits the message into head and body at
 * separateIndex and takes the program name from the message characters between beginIndex and
 * endIndex. It then calls and commits the program, walks the result set only for debug logging,
 * and returns App's pComm field. start, stop and receive do nothing, and setConfig must be called
 * before send, which reads config without a null check.
 */
package com.dc.esb.container.protocol.cics.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.cics.CICSProtocolConfig;
import com.dc.esb.container.util.common.ObjectHelper;

import easycics.App;
import easycics.ResultSetErrorException;
import easycics.ServerErrorException;

import java.io.IOException;

public class CICSClientConnector implements IClientConnector {

    private static final MyLog log = MyLogHelper.getFactory().getLog(CICSClientConnector.class);
    private CICSProtocolConfig config = null;
    /**
     * Stays false, since nothing in this class assigns it.
     */
    private boolean isStarted = false;
    
    public ProtocolConfig getConfig() {
        return config;
    }

    /**
     * Always 0, the value CICSProtocolProcessor maps to synchronous mode.
     */
    public int getProtocolMode() {
        return 0;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void start() throws ConnectException {
    }

    public void stop() throws ConnectException {

    }

    public Object receive(IBaseContext context) throws IOException {
        return null;
    }

    public Object send(IBaseContext context) throws IOException {
        Object obj = context.getLocalizedValue("originalData");
        
        // bDebug is a static App field, so this turns on debugging for every App instance.
        App.bDebug = true;
        App oEc = new App();
        oEc.strJGateName = config.getIp();
        oEc.iJGatePort = config.getPort();
        
        try {
            oEc.ConnectServer(config.getCicsProperty().getProperty("servername"), config.getCicsProperty()
                    .getProperty("user"), config.getCicsProperty().getProperty("password"));
        } catch (ServerErrorException e) {
            e.printStackTrace();
            throw (IOException) new IOException("connect to CICS server failed: " + e.getMessage()).initCause(e);
        }

        byte[] bytes = null;
        // When the original data is null, bytes stays null and the String construction below
        // throws NullPointerException.
        if (obj != null) {
            if (obj instanceof byte[] ) {
                bytes = (byte[])obj;
            } else if (obj instanceof String) {
                bytes = String.valueOf(obj).getBytes("UTF-8");
            } else {
                bytes = ObjectHelper.objectToByteArray(obj);
            }
        }
        
        // The message is split into head and body at the configured index
        String msg = new String(bytes, "UTF-8");
        // separateIndex counts characters of the decoded text, not bytes. With separateIndex=8,
        // "ABCDEFGHpayload" gives head "ABCDEFGH" and body "payload". A missing key or an index
        // past the end throws a runtime exception rather than IOException.
        String head = new String(msg.substring(0,  Integer.parseInt(config.getCicsProperty().getProperty("separateIndex"))));
        String body = new String(msg.substring(Integer.parseInt(config.getCicsProperty().getProperty("separateIndex"))));
        oEc.SetValue(head, body);
        
        // beginIndex and endIndex apply to the whole message, not the body. With begin 0 and end
        // 8, the example above names program ABCDEFGH.
        int beginIndex = Integer.parseInt(config.getCicsProperty().getProperty("beginIndex"));
        if (log.isDebugEnabled()) {
            log.debug("begin index is:" + beginIndex);
        }
        int endIndex = Integer.parseInt(config.getCicsProperty().getProperty("endIndex"));
        if (log.isDebugEnabled()) {
            log.debug("end index is:" + endIndex);
        }
        String applicationName = msg.substring(beginIndex,  endIndex);
        if (log.isDebugEnabled()) {
            log.debug("application name is :" + applicationName);
        }
        try {
            oEc.CallProgramAndCommit(applicationName);
        } catch (ServerErrorException e) {
            e.printStackTrace();
            throw (IOException) new IOException("call CICS program " + applicationName + " failed: " + e.getMessage()).initCause(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("***********oEc.pComm:"+oEc.pComm);
        }
        try {
            // A failure to open the result set is only printed, and execution continues with the
            // row and column counts.
            oEc.RsOpen();
        } catch (ResultSetErrorException e) {
            e.printStackTrace();
        }
        
        int rc = oEc.RsGetRowNum();
        int cc = oEc.RsGetColNum();
        if (log.isDebugEnabled()) {
            log.debug("-----------------------------rc:"+rc);
        }
        
        
        // Rows and columns are numbered from 1. Each row is fetched to advance the cursor, though
        // column values are read only when debug logging is on.
        for (int i = 1; i <= rc; i++)
        {
            try {
                oEc.RsFetchRow();
            } catch (ServerErrorException e) {
                e.printStackTrace();
            }
            for (int j = 1; j <= cc; j++)
            {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(oEc.RsGetCol(j)+",");
                    }
                } catch (ResultSetErrorException e) {
                    e.printStackTrace();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("****************");
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("-----------------------------");
            // Reads the field tp000000 from App only when debug logging is enabled.
            log.debug("=========" + oEc.GetValue("tp000000"));
        }
        
        // Returns the commarea after the call, even when the result-set steps above failed
        // and only printed their errors.
        return oEc.pComm;
    }

    public void setConfig(ProtocolConfig config) {
        // Any config that is not a CICSProtocolConfig throws ClassCastException here.
        this.config = (CICSProtocolConfig) config;
    }

}
