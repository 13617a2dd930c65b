package com.dc.esb.monitor.mapping.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The data mapping expression the mapping tool keeps per mapping node: read back under the node id
 * with any "_n" suffix, replaced in place, and dropped by a blank expression.
 */
public class ProcessDefinitionTest {

    /**
     * The expressions sit in a static map, so each test starts from an empty one. Otherwise an
     * entry left by another test would break the first null check.
     */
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
        // A "_2" suffix reads the same entry: the part before the suffix is the key.
        assertEquals("a=b", pd.getConTaskExpr("1234567890_2").getExpr());

        pd.setConTaskExpr("1234567890", "a=c");
        assertEquals("a=c", pd.getConTaskExpr("1234567890").getExpr());

        pd.setConTaskExpr("1234567890", "  ");
        assertNull(pd.getConTaskExpr("1234567890"));
    }
}
