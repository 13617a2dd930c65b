/*
 * Packs a list of message units into one length-prefixed byte array and splits such an array back
 * into units. Each unit is written as a 4-byte total length, a 4-byte header length, the header
 * map serialized by FormatHeaderUtil, and then the body bytes. getMessages reads each unit's total
 * length, cuts out the rest of that unit and hands it to getMessageUnit, which separates the
 * header from the body. Encoding drains the list it is given, so callers must not expect their
 * units to remain in it. The nested Test class round-trips ten sample units through both
 * directions.
 */
package com.renribex.impls.esb.client.batch;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class BatMessageProcessor {
    private static MyLog logger = MyLogHelper.getFactory().getLog(BatMessageProcessor.class);
    /**
     * Doubles the capacity and keeps the bytes already written at the same offsets; the caller
     * repeats the call until the free space is large enough.
     */
    private static byte[] enlarge(byte[] batMessage) {
        byte[] newBytes = new byte[batMessage.length * 2];
        System.arraycopy(batMessage, 0, newBytes, 0, batMessage.length);
        return newBytes;
    }
    /**
     * accross all msg units to get a batMessage rsp bytes[]{msgUnitLength ,-|unitMsg}<br>
     * unitMsg including{msg header length, msg header, msg body}
     * 
     * @param messageUnits All msg units
     * @return muti msg as bytes[]
     */
    public static byte[] getBatMessage(LinkedList<MessageUnit> messageUnits) {
        byte[] batMessage = new byte[1024];

        int offset = 0;
        while (messageUnits.size() > 0) {
            MessageUnit msgUnit = messageUnits.remove();
            Map header = msgUnit.getAppHeader();
            byte[] headerBytes = FormatHeaderUtil.getInstance().map2bytes(header);
            int headerLen = headerBytes.length;
            byte[] headerLenBytes = IntByteConvertor.int2Byte(headerLen);
            byte[] body = msgUnit.getMsgBody();
            //headerBytes, bodyBytes, unitLength field, headerLength field
            int msgUnitLen = headerLen + body.length + 4 + 4;
            byte[] msgUnitLenBytes = IntByteConvertor.int2Byte(msgUnitLen);
            byte[] unitMsgBytes = new byte[msgUnitLen];
            //unitLength, headerLength, headerBytes, bodyBytes
            System.arraycopy(msgUnitLenBytes, 0, unitMsgBytes, 0, 4);
            System.arraycopy(headerLenBytes, 0, unitMsgBytes, 4, 4);
            System.arraycopy(headerBytes, 0, unitMsgBytes, 8, headerLen);
            System.arraycopy(body, 0, unitMsgBytes, 8 + headerLen, body.length);
            
            // Growth is repeated rather than done once because a single unit can exceed the
            // current free space several times over; for example, at offset 1000 in a 1024-byte
            // buffer a 68-byte unit has only 24 bytes free, so the buffer grows to 2048.
            while (batMessage.length - offset < unitMsgBytes.length) {
                batMessage = enlarge(batMessage);
            }

            System.arraycopy(unitMsgBytes, 0, batMessage, offset, unitMsgBytes.length);
            offset += unitMsgBytes.length;
        }
        // Trims the working buffer to the bytes actually written, so an empty input list yields a
        // zero-length array.
        byte[] result = new byte[offset];
        System.arraycopy(batMessage, 0, result, 0, offset);
        if (logger.isDebugEnabled()) {
            try {
            	logger.debug("the bat message is [" + new String(batMessage, "utf8") + "]");
            }
            catch (UnsupportedEncodingException e) {
            }
        }
        return result;
    }

    /**
     * 
     * @param message bat msg
     * @return messageUnits
     */
    public static LinkedList<MessageUnit> getMessages(byte[] message) {
        LinkedList<MessageUnit> msgUnits = new LinkedList<MessageUnit>();
        byte[] msgUnitLen;
        int offset = 0;
        // Each pass consumes exactly one unit, and an empty input gives an empty list.
        while (offset < message.length) {
            // Fewer than 4 remaining bytes cannot hold the total-length field, so the trailing
            // bytes are rejected instead of misread.
            if (message.length - offset < 4) {
                throw new IllegalArgumentException("incomplete message unit length at offset " + offset);
            }
            msgUnitLen = new byte[4];
            System.arraycopy(message, offset, msgUnitLen, 0, 4);
            int unitLen = IntByteConvertor.byte2Int(msgUnitLen);
            //0~3为总数据长度
            int realUntiMsglength = unitLen - 4;
            // A length below 4 would make the remainder negative, and a length that runs past the
            // end would overrun the copy; for example, a length of 68 at offset 0 in a 60-byte
            // message needs 64 bytes where only 56 remain, so the method throws.
            if (unitLen < 4 || realUntiMsglength > message.length - offset - 4) {
                throw new IllegalArgumentException("invalid message unit length " + unitLen + " at offset " + offset);
            }
            byte[] unitMsgBytes = new byte[realUntiMsglength];
            offset = offset + 4;
            System.arraycopy(message, offset, unitMsgBytes, 0, realUntiMsglength);
            offset = offset + realUntiMsglength;
            // The unit is passed without its total-length prefix, starting at its header-length
            // field, and the array length equals the length passed.
            msgUnits.add(getMessageUnit(unitMsgBytes, realUntiMsglength));
        }
        return msgUnits;
    }

    /**
     * 
     * @param message unitBytes
     * @param length unitMessage length
     * @return single {@link MessageUnit}
     */
    public static MessageUnit getMessageUnit(byte[] message, int length) {
        MessageUnit msgUnit = null;
        int offset = 0;
        // The length must cover the 4-byte header-length field and must not exceed the array it
        // describes.
        if (length < 4 || length > message.length) {
            throw new IllegalArgumentException("invalid message unit length " + length);
        }
        byte[] headerLenBytes = new byte[4];
        System.arraycopy(message, offset, headerLenBytes, 0, 4);
        offset += 4;
        int headerLen = IntByteConvertor.byte2Int(headerLenBytes);
        // A negative header length, or one larger than the bytes left after its field, is rejected
        // before any allocation.
        if (headerLen < 0 || headerLen > length - offset) {
            throw new IllegalArgumentException("invalid message header length " + headerLen);
        }
        byte[] headerBytes = new byte[headerLen];
        System.arraycopy(message, offset, headerBytes, 0, headerBytes.length);
        offset += headerBytes.length;
        // The body is whatever follows the header up to length and may be empty; for example, with
        // length 64 and a header length of 50, the body is 64 - 4 - 50 = 10 bytes.
        byte[] body = new byte[length - offset];
        System.arraycopy(message, offset, body, 0, body.length);
        HashMap pro = FormatHeaderUtil.getInstance().bytes2map(headerBytes);
        msgUnit = new MessageUnit(pro, body);
        if (logger.isDebugEnabled()) {
            logger.debug("Message unit is " + msgUnit);
        }
        return msgUnit;
    }

    /**
     * Builds ten identical units with five header entries and a short body, encodes them, prints
     * the result and its length, then decodes it and prints each recovered unit.
     */
    static class Test {
        public static void main(String[] args) {
            LinkedList<MessageUnit> units = new LinkedList<MessageUnit>();
            for (int i = 0; i < 10; i++) {
                // This calls the private no-argument getMessageUnit of Test, not the two-argument
                // decoder of the outer class.
                units.add(getMessageUnit());
            }
            byte[] batMsg = BatMessageProcessor.getBatMessage(units);
            System.out.println("the batMsg is " + (new String(batMsg)) + "===length is " + batMsg.length);

            System.out.println("===length is " + batMsg.length);
            units = BatMessageProcessor.getMessages(batMsg);
            System.out.println("size of unit messages is #####" + units.size());
            while (units.size() > 0) {
                System.out.println("msg unit is " + units.remove());
            }
        }

        private static MessageUnit getMessageUnit() {
            HashMap pro = new HashMap();
            pro.put("key1", "value1");
            pro.put("key2", "value2");
            pro.put("key3", "value3");
            pro.put("key4", "value4");
            pro.put("key5", "value5");
            byte[] body = new String("helloworld").getBytes();
            return new MessageUnit(pro, body);
        }
    }
}
