package com.renribex.impls.esb.client.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

/**
 * A batch message carries each unit's header through the message server's header encoding and
 * its lengths through IntByteConvertor; unpacking must give back every unit as it was packed.
 */
public class BatMessageProcessorTest {

    @Test
    public void unitsComeBackWithTheirHeadersAndBodies() {
        Map<String, String> first = new HashMap<String, String>();
        first.put("MXSD_DISTINCT_TO", "in:1");
        first.put("dual_seq", "12:34");
        // A header name and value outside ASCII must come through the header encoding unchanged.
        first.put("名称", "值");
        LinkedList<MessageUnit> units = new LinkedList<MessageUnit>();
        // getBytes() uses the platform default here and in the assert, so both sides match.
        units.add(new MessageUnit(first, "第一".getBytes()));
        // An empty header and a body longer than 255 bytes, so the body's length needs more than
        // one byte.
        units.add(new MessageUnit(new HashMap<String, String>(), new byte[300]));

        LinkedList<MessageUnit> back = BatMessageProcessor.getMessages(BatMessageProcessor.getBatMessage(units));

        assertEquals(2, back.size());
        assertEquals(first, back.get(0).getAppHeader());
        assertArrayEquals("第一".getBytes(), back.get(0).getMsgBody());
        assertEquals(0, back.get(1).getAppHeader().size());
        assertArrayEquals(new byte[300], back.get(1).getMsgBody());
    }
}
