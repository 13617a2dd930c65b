package com.dc.esb.monitor.mapping.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.esb.monitor.mapping.data_info.Variable;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The data mapping expression the mapping tool keeps per mapping node: read back under the node id
 * with any "_n" suffix, replaced in place, and dropped by a blank expression. The process's
 * variables, renamed when it is copied.
 */
public class ProcessDefinitionTest {

    @Before
    public void clear() {
        ProcessDefinition.setM_pdHashMap(new HashMap());
    }

    @Test
    public void expressionIsKeptPerNodeAndDroppedWhenBlank() {
        ProcessDefinition pd = ProcessDefinition.getInstance();
        assertNull(pd.getConTaskExpr("1234567890"));

        pd.setConTaskExpr("1234567890", "a=b");
        assertEquals("a=b", pd.getConTaskExpr("1234567890").getExpr());
        assertEquals("a=b", pd.getConTaskExpr("1234567890_2").getExpr());

        pd.setConTaskExpr("1234567890", "a=c");
        assertEquals("a=c", pd.getConTaskExpr("1234567890").getExpr());

        pd.setConTaskExpr("1234567890", "  ");
        assertNull(pd.getConTaskExpr("1234567890"));
    }

    /** A copy renames an activity variable after its node's copy; one of a node not copied keeps its name. */
    @Test
    public void copiedActivityVariablesFollowTheNodeMapping() throws Exception {
        ArrayList vars = new ArrayList();
        vars.add(new Variable("amount_12", "string", "1"));
        vars.add(new Variable("total_99", "string", "2"));
        HashMap info = new HashMap();
        info.put("activity-var", vars);
        HashMap mapping = new HashMap();
        mapping.put("12", "40");
        ProcessExprMgr.getInstance().copyVarAndExpr("pd2", info, null, null, mapping);
        assertEquals("amount_40", ((Variable) vars.get(0)).getName());
        assertEquals("total_99", ((Variable) vars.get(1)).getName());
    }
}
