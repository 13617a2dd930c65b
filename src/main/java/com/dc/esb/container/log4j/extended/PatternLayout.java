/*
 * Extends the log4j pattern layout so that text from a pluggable IAttributeGetter is spliced in
 * after a chosen number of pattern converters. The class keeps its own converter chain in head,
 * built by the constructors and setConversionPattern, and format walks that chain. When the splice
 * happens, everything formatted up to that point plus the attribute is saved as logTag. format
 * then repeats logTag after each line break, so every line of a multi-line message carries the
 * same prefix.
 */
package com.dc.esb.container.log4j.extended;

import com.dc.esb.util.StringConverterUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class PatternLayout
        extends org.apache.log4j.PatternLayout {
    /**
     * Reused across calls to format; once it has grown past 1024 characters it is replaced by a
     * fresh 256-character buffer instead of being kept.
     */
    private StringBuffer sbuf = new StringBuffer(256);
    private PatternConverter head;
    private IAttributeGetter getter = null;
    /**
     * A 1-based count of converters. The default 0 never matches the counter in format, so nothing
     * is inserted.
     */
    private int insertPosition = 0;
    /**
     * Kept between calls. It stays empty if the insert position is never reached.
     */
    private String logTag = "";

    public PatternLayout() {
        this("%m%n");
    }

    /**
     * A null pattern falls back to message plus newline; setConversionPattern has no such
     * fallback.
     */
    public PatternLayout(String pattern) {
        head =
                createPatternParser(
                        pattern == null ? "%m%n" : pattern)
                        .parse();
    }

    public void setConversionPattern(String conversionPattern) {
        head =
                createPatternParser(
                        conversionPattern).parse();
    }

    /**
     * @param getterStr class name of the {@link IAttributeGetter} implementation
     */
    public void setUserAttribute(String getterStr) {
        getter = this.getGetterImpl(getterStr);
    }

    /**
     * @param index number of converters after which the attribute is inserted
     */
    public void setAttributeIndex(String index) {
        this.insertPosition = StringConverterUtil.string2Int(index, 0);
    }

    private IAttributeGetter getGetterImpl(String property) {
        IAttributeGetter getter = null;
        if (StringUtils.isNotEmpty(property)) {
            try {
                // Needs a public no-argument constructor. Any failure is printed and leaves the
                // getter null, so lines are formatted without an attribute.
                getter = (IAttributeGetter) Class.forName(property).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return getter;
        } else {
            return null;
        }
    }

    @Override
    public String format(LoggingEvent event) {
        int count = 0;
        if (sbuf.capacity() > 1024) {
            sbuf = new StringBuffer(256);
        } else {
            sbuf.setLength(0);
        }
        PatternConverter c = head;
        while (c != null) {
            c.format(sbuf, event);
            c = c.next;
            count++;
            // the text formatted so far, plus the attribute, becomes the prefix of every following line
            if (count == this.insertPosition && getter != null) {
                String attr = getter.getAttribute();
                if (StringUtils.isNotEmpty(attr)) {
                    sbuf.append(attr);
                }
                logTag = sbuf.toString();
            }
        }
        // Example with a line separator of \n and logTag "T": "A\nB\n" becomes "A\nTB\nT", and
        // cutting at the last "T" gives "A\nTB\n". With an empty logTag, lastIndexOf returns the
        // length, so the text is kept whole.
        String result = sbuf.toString().replaceAll("\n", Layout.LINE_SEP).replace(Layout.LINE_SEP, Layout.LINE_SEP + logTag);
        return result.substring(0, result.lastIndexOf(logTag));
    }

    public String getLogTag() {
        return logTag;
    }
}
