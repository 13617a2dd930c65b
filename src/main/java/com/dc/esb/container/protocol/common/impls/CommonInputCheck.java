/*
 * Reads a request stream up to a configured byte threshold and records whether it overflowed. The
 * constructor takes the threshold from the config, reads the stream through directRead or tryRead,
 * and keeps either the whole body as a byte array (overflow false) or a stream that still yields
 * every byte (overflow true). Callers check overflow() first, then use getContent() or getInput();
 * the other one returns null.
 */
package com.dc.esb.container.protocol.common.impls;

import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class CommonInputCheck implements InputCheck {
    private boolean overflow;
    /**
     * Set only when the body stayed under the threshold, while in is set only on overflow, so
     * after construction exactly one of them is non-null.
     */
    private byte[] content;
    private BufferedInputStream in;
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            CommonInputCheck.class);

    public CommonInputCheck(InputStream in, AdvancedProtocolConfig conf)
            throws IOException, InputCheckException {
        // 返回值是byte[]或一个BufferedInputStream
        Object tryReadResult = null;
        if (shouldTryRead(conf)) {
            tryReadResult = tryRead(in, getThreshold(conf));
        } else {
            tryReadResult = directRead(in, getThreshold(conf));
        }
        // A byte[] means the whole stream fit under the threshold; a BufferedInputStream means the
        // threshold was reached.
        if (tryReadResult instanceof byte[]) {
            this.overflow = false;
            this.content = (byte[]) tryReadResult;
        } else if (tryReadResult instanceof BufferedInputStream) {
            this.overflow = true;
            this.in = (BufferedInputStream) tryReadResult;
        }

    }

    private Object tryRead(InputStream in, int threshold) throws IOException {
        int length = threshold > 0 ? threshold : 1024;
        BufferedInputStream bi = new BufferedInputStream(in);
        byte[] b = new byte[1024];

        // 设置BufferedInputStream的mark
        bi.mark(length + 1024);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {

            int count = 0;
            int total = 0;
            while ((count = bi.read(b)) != -1) {
                total += count;
                if (threshold > 0 && total >= threshold) {
                    // 重置BufferedInputStream，返回尝试读前内容
                    bi.reset();
                    return bi;
                }
                bo.write(b, 0, count);
            }

            byte[] res = bo.toByteArray();
            bo.flush();
            return res;

        } finally {
            bo.close();
            bi.close();
            in.close();
        }
    }

    /**
     * 直接尝试读，如果超过了阈值（位于bi当前位置）返回bi作为内容， 否则返回byte[]作为内容
     * 
     * @param in
     *                接收请求流
     * @param threshold
     *                阈值
     * @return
     */
    private Object directRead(InputStream in, int threshold) throws IOException {
        int length = threshold > 0 ? threshold : 1024;
        BufferedInputStream bi = new BufferedInputStream(in);
        byte[] b = new byte[1024];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        boolean overflowed = false;

        try {
            int count = 0;
            int total = 0;
            // Reads can return fewer than 1024 bytes, so total is a running sum; with a threshold
            // of 0 or below the loop never stops early and the whole stream ends up in bo.
            while ((count = bi.read(b)) != -1) {
                // Example: with threshold 2048, two full reads give totals of 1024 and then 2048;
                // the second read overflows, and the returned stream yields those 2048 bytes
                // followed by whatever bi has left.
                total += count;
                // On overflow the chunks already read are put back in front of the rest of bi.
                if (threshold > 0 && total >= threshold) {
                    bo.write(b, 0, count);
                    // Set before returning so the finally block leaves bi and the caller's stream
                    // open, because the returned stream still reads from them.
                    overflowed = true;
                    return new BufferedInputStream(new SequenceInputStream(
                            new ByteArrayInputStream(bo.toByteArray()), bi));
                }
                bo.write(b, 0, count);
            }

            byte[] res = bo.toByteArray();
            bo.flush();
            return res;

        } finally {
            try {
                bo.close();
                if (!overflowed) {
                    bi.close();
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("流关闭异常." + e);
                }
            }
            if (in != null && !overflowed) {
                in.close();
            }
        }
    }

    /**
     * A missing or blank threshold gives 0, which the read methods treat as no limit, as they do
     * any negative value. The text is checked trimmed but parsed untrimmed, so " 512" or "10k"
     * throws InputCheckException.
     */
    private int getThreshold(AdvancedProtocolConfig conf)
            throws InputCheckException {
        String thresholdText = conf.getAdvancedParam(THRESHOLD);
        int parseInt = 0;
        if (thresholdText != null && thresholdText.trim().length() > 0) {
            try {
                parseInt = Integer.parseInt(thresholdText);
            } catch (Throwable e) {
                e.printStackTrace();
                throw new InputCheckException(e);
            }
        }
        return parseInt;
    }

    private boolean shouldTryRead(AdvancedProtocolConfig conf) {
        // TODO 需要根据conf确定是否需要尝试读，确定尝试读后返回的内容为byte[]还是InputStream
        return false;
    }

    public byte[] getContent() {
        return content;
    }

    public InputStream getInput() throws InputCheckException {
        return in;
    }

    public boolean overflow() throws InputCheckException {
        return overflow;
    }

}
