/*
 * Decrypts DES-encrypted parts of the message held in the context's "originalData" value,
 * following rules parsed from decrypt.xml under the configured install root. start() must run
 * before invoke, because decrypt reads the parsed rules document that start() stores in a field;
 * stop() only clears the started flag. invoke logs and delegates to decrypt. decrypt picks channel
 * or service rules by node type, and for each matching rule it either splices decrypted
 * fixed-position fragments back into the text or replaces the text of XPath-selected elements in
 * the parsed message. It then writes the result back into the context.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DESKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DecryptService implements IBaseService  {
    /**
     * Reflects start/stop calls only; it is set before the rules file is read, so it is true even
     * when loading fails.
     */
    private boolean started = false;
    private static final MyLog log = MyLogHelper.getFactory().getLog(DecryptService.class);

    /**
     * Resolved against ESBConfig's install root in start(), for example an install root "esb"
     * gives "esb" + separator + "decrypt.xml".
     */
    private String filename = "decrypt.xml";
    /**
     * Parsed rules shared by every invoke call; null until start() reads the file successfully.
     */
    private Document doc = null;

    public DecryptService() {
    }

    /*
     * invoke decrypt service, decrypt message according to configuration in decrypt.xml.
     */
    public IServiceDataObject invoke(IServiceDataObject data,
                                     IBaseContext context)
            throws InvokeException {
        if (log.isInfoEnabled()) {
            log.info("Begin to execute DecryptService");
        }

        if (log.isDebugEnabled()) {
            log.debug("The message before decrypt is: \n" + LogHelper.logData(null, context));
        }

        //decrypt message
        decrypt(context);

        // Decryption rewrites the context's originalData, not this object, so the incoming data is
        // returned as is.
        return data;
    }

    /*
     * Get the status.
     */
    public boolean isStarted() {
        return this.started;
    }

    /*
     * initialize decrypt service. configuration in decrypt.xml will be loaded at this time.
     */
    public void start() throws ServiceMaintainException {
        started = true;

        String fpath = ESBConfig.getConfig().getInstallRoot() + File.separator + filename;

        FileInputStream fis = null;
        SAXReader reader = new SAXReader();

        // A missing file or malformed XML is only printed, leaving doc at its previous value.
        try {
            fis = new FileInputStream(fpath);
            doc = reader.read(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not parsing succeeded, so the stream is closed on both paths.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() throws ServiceMaintainException {
        started = false;
    }

    /**
     * decrypt business message according to configuration in decrypt.xml.
     */
    public void decrypt(IBaseContext context){
        // Stays empty unless a rule produces output; the length check at the end of each matching
        // rule uses this to decide whether to write anything back.
        String newContent = "";

        Object originalData = context.getLocalizedValue("originalData");
        // The stored object is turned into bytes by ObjectHelper and then decoded as UTF-8 text,
        // which all offsets and XML parsing below work on.
        byte[] body = originalData == null ? null :ObjectHelper.objectToByteArray(originalData);
        String content = null;

        try {
            content = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String fromid=null;
        String xmlpath=null;

        // node type 1: channel node, 2: service node
        switch(ESBConfig.getConfig().getNodeType()){
            case ContainerConstants.ESB_IN_NODE:
                fromid = context.getDelocalizedValue("immuneChannelid");
                xmlpath = "/decrypt/channel";
                break;
            case ContainerConstants.ESB_OUT_NODE:
                fromid = context.getDelocalizedValue("immuneServiceid");
                xmlpath = "/decrypt/service";
                break;
        }

        List<Node> list = doc.selectNodes( xmlpath);

        //should not occur. just for code robustness
        if (list == null || list.size() <= 0) {
            return ;
        }

        // Every rule whose name matches case-insensitively is applied to the original content, and
        // each one injects its own result, so with duplicate names the last injection is what
        // remains.
        for (Node n : list) {
            String name = n.selectSingleNode("@name").getText().trim();
            //match current invoked channel or service
            if (!fromid.equalsIgnoreCase(name)) {
                continue;
            }

            String type = n.selectSingleNode("@type").getText().trim();
            // Fixed layout: each message element gives begin/end character offsets, which the
            // splicing below expects in ascending, non-overlapping order.
            if ("fix".equalsIgnoreCase(type)) {
                List<Node> nodes = n.selectNodes("message");

                // End offset of the last successfully decrypted fragment; -1 means none has
                // succeeded yet.
                int last = -1;
                for (Node node : nodes) {
                    int begin = Integer.parseInt(node.selectSingleNode("@begin").getText().trim());
                    int end = Integer.parseInt(node.selectSingleNode("@end").getText().trim());
                    // End is exclusive, so begin 4 and end 12 take characters 4 through 11.
                    String frag = content.substring(begin, end);

                    try {
                        String message = com.renribex.impls.esb.admin.dbprocess.DESKey.desDecrypt(frag, "DES_KEY_PLACEHOLDER");
                        // Trace with fragments [4,12) and [20,28): the first gives content[0,4) +
                        // plain1, the second appends content[12,20) + plain2, and the tail from 28
                        // is appended after the loop.
                        if (last == -1) {
                            String before = content.substring(0, begin);
                            newContent = before + message;
                        } else {
                            String before = content.substring(last, begin);
                            newContent = newContent + before + message;
                        }
                        // Advanced only after a successful decrypt, so a fragment whose decryption
                        // throws is copied unchanged as part of the next gap or tail.
                        last = end;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                //content in last segment should not be decrypted
                if(last != -1){
                    String left = content.substring(last);
                    newContent = newContent + left;
                }
            }else if ("xml".equalsIgnoreCase(type)) {
                // XML layout: the whole message is parsed, and each xpath element's @value selects
                // an element whose text is decrypted in place.
                SAXReader reader = new SAXReader();
                // the message is external input, so external entities and DTDs are not resolved
                try {
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                Document document = null;
                try {
                    document = reader.read(new ByteArrayInputStream(content.getBytes("UTF-8")));
                } catch (DocumentException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                List<Node> nodes = n.selectNodes("xpath");

                for (Node node : nodes) {
                    String path = node.selectSingleNode("@value").getText().trim();
                    // Only the first node matching the expression is decrypted.
                    Node modifyNode = document.selectSingleNode(path);
                    String frag = modifyNode.getText();

                    try {
                        String message = com.renribex.impls.esb.admin.dbprocess.DESKey.desDecrypt(frag, "DES_KEY_PLACEHOLDER");
                        modifyNode.setText(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // The whole modified document is serialised by dom4j, so formatting may differ
                // from the incoming text.
                newContent = document.asXML();
            } else {
                if (log.isErrorEnabled()) {
                    // An unknown type only logs an error and leaves newContent unchanged.
                    log.error("不支持的报文类型");
                }
            }

            // An empty result means nothing was produced, so the context keeps its original data.
            if (newContent.length() > 0) {
                ContextDataHelper.injectOriginalData(context, newContent);
            }
        }
    }
}
