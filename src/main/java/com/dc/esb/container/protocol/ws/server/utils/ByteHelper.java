/*
 * Holds byte and string forms of SOAP 1.1 and 1.2 envelope openings and closings, plus helpers
 * that pull a payload out of raw message bytes by scanning for marker byte sequences. The byte
 * constants are encoded with the platform default charset when the class loads. The markup itself
 * is ASCII, so it encodes the same way under the common charsets. getSubBytes and getSubBytesSure
 * share a two-phase scan: first find the start marker, then look for the end marker after it, and
 * copy what lies between.
 */
package com.dc.esb.container.protocol.ws.server.utils;

public class ByteHelper {

    /**
     * The XML declaration alone; it is the same text that opens both byte prefixes below.
     */
    public static final String HEADER =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * SOAP 1.2 request prefix as bytes: XML declaration, Envelope open tag with the 1.2 envelope
     * namespace, a tab, then the Body open tag. Unlike SOAP_BEGIN_STR12 it has no Header element.
     */
    public static final byte[] SOAP_BEGIN12Byte = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "	<soapenv:Body>").getBytes();
    /**
     * The SOAP 1.1 counterpart of the prefix above, differing only in the envelope namespace.
     */
    public static final byte[] SOAP_BEGIN11Byte = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "	<soapenv:Body>").getBytes();

    /**
     * String prefix with no XML declaration but with an empty Header before the Body open tag; the
     * 1.2 form below differs only in the envelope namespace.
     */
    public static final String SOAP_BEGIN_STR11 =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                    + "	<soapenv:Header>"
                    + "	</soapenv:Header>"
                    + "	<soapenv:Body>";


    public static final String SOAP_BEGIN_STR12 =
            "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                    + "	<soapenv:Header>"
                    + "	</soapenv:Header>"
                    + "	<soapenv:Body>";




    /**
     * Closes Body and Envelope and fits either prefix, since both use the soapenv prefix. Unlike
     * REQUEST_SOAP_END it is held as bytes and starts with a tab.
     */
    public static final byte[] RESPONSE_SOAP_END =
            "	</soapenv:Body></soapenv:Envelope>".getBytes();

    public static final String REQUEST_SOAP_END =
            "</soapenv:Body></soapenv:Envelope>";

    /**
     * Sample SOAP 1.1 request carrying a WS-Security username token.
     */
    public static final String sss = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\t<soapenv:Header>\t\t<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:mustUnderstand=\"http://schemas.xmlsoap.org/soap/envelope/\" mustUnderstand:soapenv=\"1\">\t\t\t<wsse:UsernameToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:Id=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" Id:wsu=\"UsernameToken-5070416\">\t\t\t\t<wsse:Username>admin</wsse:Username>\t\t\t\t<wsse:Password xmlns:Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Type:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">YOUR_PASSWORD</wsse:Password>\t\t\t</wsse:UsernameToken>\t\t</wsse:Security>\t</soapenv:Header>\t<soapenv:Body>\t\t<ns2:call_S_business_016 xmlns:ns2=\"http://esb.vendor.example/wss_business_016\">\t\t\t<service xmlns=\"http://compositedata.esb.vendor.example\">\t\t\t\t<sys-header>\t\t\t\t\t<data name=\"SYS_HEAD\">\t\t\t\t\t\t<struct>\t\t\t\t\t\t\t<data name=\"DEST_BRANCH_NO\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"8\">10029999</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"SOURCE_BRANCH_NO\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"4\">1001</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"testSubCD\">\t\t\t\t\t\t\t\t<struct>\t\t\t\t\t\t\t\t\t<data name=\"h5g\">\t\t\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">555666</field>\t\t\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t\t\t<data name=\"H6c\">\t\t\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">000000</field>\t\t\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t\t</struct>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t</struct>\t\t\t\t\t</data>\t\t\t\t</sys-header>\t\t\t\t<app-header>\t\t\t\t\t<data name=\"APP_HEAD\">\t\t\t\t\t\t<struct>\t\t\t\t\t\t\t<data name=\"tranSaveType\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"0\"/>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"tellid\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"0\"/>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"service_id\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"16\">testSecurityData</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"branchNo\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"12\">branchNo1001</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t</struct>\t\t\t\t\t</data>\t\t\t\t</app-header>\t\t\t\t<local-header>\t\t\t\t\t<data name=\"LOCAL_HEAD\">\t\t\t\t\t\t<struct/>\t\t\t\t\t</data>\t\t\t\t</local-header>\t\t\t\t<body>\t\t\t\t\t<data name=\"testCD14\">\t\t\t\t\t\t<struct>\t\t\t\t\t\t\t<data name=\"h2\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">159265</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"testSubCD22\">\t\t\t\t\t\t\t\t<struct>\t\t\t\t\t\t\t\t\t<data name=\"h5\">\t\t\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">555666</field>\t\t\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t\t\t<data name=\"H6\">\t\t\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">000000</field>\t\t\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t\t</struct>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"H1\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"6\">000000</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"h3\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"0\"/>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t\t<data name=\"H4\">\t\t\t\t\t\t\t\t<field scale=\"0\" type=\"string\" length=\"13\">abd15e56tpi9k</field>\t\t\t\t\t\t\t</data>\t\t\t\t\t\t</struct>\t\t\t\t\t</data>\t\t\t\t</body>\t\t\t</service>\t\t</ns2:call_S_business_016>\t</soapenv:Body></soapenv:Envelope>";


    public static int getBooleanValue(boolean val) {
        return val ? 1 : 0;
    }

    public static String getsubString(String source, String start, String end) {
        if (source != null && start != null && end != null) {
            int startindex = 0;
            int endindex = 0;

            startindex = source.indexOf(start) + 1;
            endindex = source.lastIndexOf(end);


        }
        return null;
    }


    /**
     * Returns the bytes after the first start match, up to the byte before the "</" that precedes
     * the end match, or null when any argument is null. Example: source "<B>data</B></E>", start
     * "<B>", end "</E>": startindex is 3, end matches at 11, the backward scan finds "</" at 7, so
     * endindex is 6 and the result is the 4 bytes "data".
     */
    public static byte[] getSubBytes(byte[] source, byte[] start, byte[] end) {
        if (source != null && start != null && end != null) {
            int startindex = 0;
            int endindex = 0;
            int count = 0;
            // Set once a closing tag has been located; it ends the outer loop.
            boolean stop = false;
            for (int i = 0; i < source.length && !stop; i++) {
                // startindex doubles as the phase flag: 0 means the start marker is still being
                // sought.
                if (startindex == 0) {
                    for (int j = 0; j < start.length; j++) {
                        // The comparison reads up to start.length bytes past i, so positions
                        // beyond the end of source count as a mismatch.
                        if (i + j < source.length && source[i + j] == start[j]) {
                            count++;
                        } else {
                            count = 0;
                        }
                    }
                    if (count == start.length) {
                        // Points just past the marker, so the marker bytes are never copied.
                        startindex = i + count;
                        count = 0;
                    }
                } else if (startindex > 0) {
                    for (int j = 0; j < end.length; j++) {
                        if (i + j < source.length && source[i + j] == end[j]) {
                            count++;
                        } else {
                            count = 0;
                        }
                    }
                    if (count == end.length) {
                        // Holds the position of the end marker's first byte until the backward
                        // scan moves it.
                        endindex = i;
                        count = 0;
                        // Walks back toward startindex for a 47 ('/') preceded by 60 ('<'), that
                        // is "</"; the byte before that '<' becomes the last one copied.
                        // startindex is at least 1 here, so k - 1 never goes negative.
                        for (int k = endindex; k >= startindex; k--) {
                            if (source[k] == 47 && source[k - 1] == 60) {
                                endindex = k - 2;
                                // If no "</" lies in that span, stop stays false and the scan goes
                                // on, so a later end match can overwrite endindex.
                                stop = true;
                                break;
                            }
                        }

                    }
                }
            }

            // If start or end never matches, startindex or endindex stays 0. A zero endindex
            // then gives an empty result.
            byte[] dest = new byte[endindex == 0 ? 0 : endindex - startindex + 1];
            System.arraycopy(source, startindex, dest, 0, dest.length);
            return dest;
        }

        return null;
    }

    /**
     * Uses the same start search as getSubBytes, but the result ends at the byte just before the
     * first end match, with no look-back for a closing tag. Example: source "<B>data</B>", start
     * "<B>", end "</B>": startindex is 3, end matches at 7, endindex is 6, and the result is
     * "data".
     */
    public static byte[] getSubBytesSure(byte[] source, byte[] start,
                                         byte[] end) {
        if (source != null && start != null && end != null) {
            int startindex = 0;
            int endindex = 0;
            int count = 0;
            boolean stop = false;
            for (int i = 0; i < source.length && !stop; i++) {
                if (startindex == 0) {
                    for (int j = 0; j < start.length; j++) {
                        if (i + j < source.length && source[i + j] == start[j]) {
                            count++;
                        } else {
                            count = 0;
                        }
                    }
                    if (count == start.length) {
                        startindex = i + count;
                        count = 0;
                    }
                } else if (startindex > 0) {
                    for (int j = 0; j < end.length; j++) {
                        if (i + j < source.length && source[i + j] == end[j]) {
                            count++;
                        } else {
                            count = 0;
                        }
                    }
                    if (count == end.length) {
                        endindex = i - 1;
                        count = 0;
                        // The first end match stops the scan, so later occurrences of end are
                        // ignored.
                        stop = true;
                    }
                }
            }

            // When end sits right after start, endindex is startindex - 1 and the length works out
            // to 0.
            byte[] dest = new byte[endindex == 0 ? 0 : endindex - startindex + 1];
            System.arraycopy(source, startindex, dest, 0, dest.length);
            return dest;
        }

        return null;
    }

    /**
     * Reads a name from the bytes before the first space. If a ':' comes before that space, the
     * name is the text after the last such ':'; otherwise it is the text from the start. Example:
     * "ns:call x" has ':' at 2 and a space at 7, so m_index is 3, k_index is 6, and the result is
     * "call". "call x" also gives "call". Null input throws NullPointerException at the length
     * read.
     */
    public static String getMethodNameFromBytes(byte[] sdobytes) {
        int m_index = -1;
        int k_index = -1;
        for (int i = 0; i < sdobytes.length; i++) {
            if (sdobytes[i] == 58)//:
            {
                m_index = i + 1;
            } else if (sdobytes[i] == 32)//space
            {
                k_index = i - 1;
                // Breaking here means any colon after the first space is never seen.
                break;
            }
        }
        // A ':' with no following space leaves k_index at -1, so the text then runs to the end.
        byte[] dest = m_index == -1 ? new byte[k_index + 1] : new byte[(k_index == -1 ? sdobytes.length - 1 : k_index) - m_index + 1];
        System.arraycopy(sdobytes, m_index == -1 ? 0 : m_index, dest, 0, dest.length);
        // Decodes with the platform default charset.
        return new String(dest);
    }

    /**
     * Prints the two string envelope prefixes to standard output.
     */
    public static void main(String... args) {
        System.out.println(SOAP_BEGIN_STR11);
        System.out.println(SOAP_BEGIN_STR12);
    }


}
