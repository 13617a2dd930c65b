/*
 * Stand-in for the easycics client of a CICS transaction gateway, which no registry serves. A
 * CICS region is not rebuilt: the commarea is kept here, a program call is refused
 * (ServerErrorException) and no result set comes back.
 */
package easycics;

import java.util.HashMap;
import java.util.Map;

public class App {
    public static boolean bDebug;

    public String strJGateName;
    public int iJGatePort;
    /** The commarea: the head and body last set, as the program would see it. */
    public String pComm;

    private String serverName;
    private final Map<String, String> values = new HashMap<String, String>();

    public void ConnectServer(String server, String user, String password) throws ServerErrorException {
        this.serverName = server;
    }

    public void SetValue(String head, String body) {
        values.put(head, body);
        pComm = head + body;
    }

    public String GetValue(String name) {
        return values.get(name);
    }

    public void CallProgramAndCommit(String program) throws ServerErrorException {
        throw new ServerErrorException("no CICS region " + serverName + " behind gateway " + strJGateName + ":"
                + iJGatePort + " to run " + program);
    }

    public void RsOpen() throws ResultSetErrorException {
        throw new ResultSetErrorException("no result set: no program has run");
    }

    public int RsGetRowNum() {
        return 0;
    }

    public int RsGetColNum() {
        return 0;
    }

    public void RsFetchRow() throws ServerErrorException {
        throw new ServerErrorException("no result set: no program has run");
    }

    public String RsGetCol(int column) throws ResultSetErrorException {
        throw new ResultSetErrorException("no result set: no program has run");
    }
}
