/*
 * Encrypts chosen parts of the request message held in the context under "originalData" and writes
 * the result back into the context. start loads encrypt.xml from the install root into a DOM, and
 * encrypt reads that DOM, so start has to have run before invoke. The node type decides whether
 * channel or service rules are searched and which context id is matched against each rule's name.
 * A "fix" rule DES-encrypts fixed character ranges and splices them back into the text. An "xml"
 * rule replaces the text of XPath-selected nodes with its encrypted form.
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
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EncryptService implements IBaseService
{
	/**
	 * Only start and stop change this flag; invoke does not check it.
	 */
	private boolean started = false;
	
	private static final MyLog log =

	MyLogHelper.getFactory().getLog(EncryptService.class);
	/**
	 * Resolved against the ESB install root in start.
	 */
	private String filename = "encrypt.xml";
	/**
	 * Set by start and read on every encrypt call; it stays null if the file cannot be opened or
	 * parsed.
	 */
	private Document doc = null;

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException
	{
		if (log.isInfoEnabled())
			log.info("Begin to execute EncryptService");
		
		// encrypt works only on the context's "originalData", so the data object is returned
		// untouched.
		encrypt(context);	
		
		if (log.isDebugEnabled())
			log.debug("The message after decrypt is: \n" + LogHelper.logData(null, context));
		
		return data;
	}

	
	public boolean isStarted()
	{
		return started;
	}

	public void start() throws ServiceMaintainException
	{
		started = true;
	
		String fpath = ESBConfig.getConfig().getInstallRoot() + File.separator + filename;
        FileInputStream fis = null;
		
        SAXReader reader = new SAXReader();
    
        try
        {
            fis = new FileInputStream(fpath);
            this.doc = reader.read(fis);
        }
        catch (FileNotFoundException e)
        {
            // Both failures are only printed, so start still finishes with started set to true.
            e.printStackTrace();
        }
        catch (DocumentException e)
        {
            e.printStackTrace();
        }
		
	}


	@Override
	public void stop() throws ServiceMaintainException
	{
		this.started = false;
		
	}
	
	@SuppressWarnings("unchecked")
    public void encrypt(IBaseContext context)
	{

		// The stored value is turned into bytes by ObjectHelper and then decoded as UTF-8, so rule
		// offsets count characters, not bytes.
		Object originalData = context.getLocalizedValue("originalData");
		byte[] body = (originalData == null ? null : 
			ObjectHelper.objectToByteArray(originalData));
		
		String content = null;
		// Stays empty unless a rule produces output, and an empty result leaves the context's
		// original data as it is.
		String newContent = "";
		
        try 
        {
            content = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
		
        String fromid = null;
        String xmlpath = null;
		// An inbound node matches channel rules against "immuneChannelid", and an outbound node
		// matches service rules against "immuneServiceid"; any other node type leaves both values
		// null.
		switch (ESBConfig.getConfig().getNodeType()) 
		{
		case ContainerConstants.ESB_IN_NODE:
			fromid = context.getDelocalizedValue("immuneChannelid");
			xmlpath = "/encrypt/channel";
			break;
		case ContainerConstants.ESB_OUT_NODE:
			fromid = context.getDelocalizedValue("immuneServiceid");
			xmlpath = "/encrypt/service";
			break;
		default:
			break;
		}
		
		List<Node> list = doc.selectNodes(xmlpath);
		if (list != null && list.size() > 0)
		{
	        for(Node n : list) 
	        {
	            // Names are trimmed and compared without regard to case.
	            String name = n.selectSingleNode("@name").getText().trim();
	            if(fromid.equalsIgnoreCase(name))
	            {
	                String type = n.selectSingleNode("@type").getText().trim();
	                if("fix".equalsIgnoreCase(type))
	                {
	                    List<Node> nodes = (List<Node>)n.selectNodes("message");
	                    // Holds the end of the last range that was encrypted, with -1 meaning none
	                    // yet. For example, with "ABCDEFGH" and ranges [1,3) and [5,7): the first
	                    // pass gives "A"+enc("BC") and last=3, the second adds "DE"+enc("FG") and
	                    // last=7, and the tail adds "H". Ranges must come in ascending,
	                    // non-overlapping order, because substring(last, begin) needs last <=
	                    // begin.
	                    int last = -1;
	                    for (Node node: nodes)
	                    {
	                        int begin = Integer.parseInt(node.selectSingleNode("@begin").getText().trim());
	                        int end = Integer.parseInt(node.selectSingleNode("@end").getText().trim());
	                        // begin is inclusive and end is exclusive, both as indices into the
	                        // decoded string.
	                        String frag = content.substring(begin, end);
	                        String message;
                            try 
                            {
                                message = DESKey.desEncrypt(frag, "<DES_KEY_PLACEHOLDER>");
                                if(last == -1)
                                {
                                    String before = content.substring(0, begin);
                                    newContent = before + message;
                                }
                                else
                                {
                                   String before = content.substring(last,begin);
                                   newContent = newContent + before + message; 
                                }
                                // last moves only when encryption succeeds. A failed range is
                                // therefore copied in plain text as part of the next gap, or of
                                // the tail.
                                last =end;
                            } 
                            catch (Exception e) 
                            {
                                e.printStackTrace();
                            }  
	                        
	                    }
	                    // Adds the text after the final encrypted range; with no successful range,
	                    // newContent stays empty.
	                    if(last != -1)
	                    {
	                        String left = content.substring(last);
	                        newContent = newContent + left; 
	                    }
	                    
	                }
	                else if("xml".equalsIgnoreCase(type))
	                {
	                    SAXReader reader = new SAXReader();
	                    Document document = null;
	                    // the message comes from outside, so external entities and DTDs are not resolved
	                    try
	                    {
	                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	                        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	                    }
	                    catch (SAXException e)
	                    {
	                        if (log.isErrorEnabled()) 
	                            log.error(e.getMessage(), e);
	                    }
	                    try
                        {
                            // The message is encoded back to UTF-8 and parsed into a separate
                            // document, so the rule DOM is left untouched.
                            document = reader.read(new ByteArrayInputStream(content.getBytes("UTF-8")));
                        }
                        catch (DocumentException e)
                        {
                            if (log.isErrorEnabled()) 
                                log.error(e.getMessage(), e);
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            if (log.isErrorEnabled()) 
                                log.error(e.getMessage(), e);
                        }
	                    
	                    // Each "xpath" child names, in its value attribute, a node of the message
	                    // whose text is replaced by its ciphertext.
	                    List<Node> nodes = (List<Node>)n.selectNodes("xpath");
	                    for (Node node: nodes)
                        {
                            String path = node.selectSingleNode("@value").getText().trim();
                            Node modifyNode = document.selectSingleNode(path);
                            String frag = modifyNode.getText();
                            String message;
                            try 
                            {
                                message = DESKey.desEncrypt(frag, "<DES_KEY_PLACEHOLDER>");
                                modifyNode.setText(message);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
	                    // The whole document is serialised again, so the output is dom4j's XML
	                    // form rather than the original bytes.
	                    newContent = document.asXML();
	                    
	                }	                
	                else 
	                {
                        if (log.isErrorEnabled()) 
                            log.error("不支持的报文类型");
                    }
	                // Each matching rule writes back a result built from the same original
	                // content, so when several rules share a name the last one wins.
	                if (newContent.length() > 0)
	                    ContextDataHelper.injectOriginalData(context, newContent);
	            }
	        }
		}
    }
}
