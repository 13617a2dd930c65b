/*
 * Turns an incoming UTF-8 XML topic message into TopicBean objects, registers them with the
 * TopicManager singleton and merges them into topicManager.xml under the install root's topic
 * directory. autoRun decodes the body and calls buildBean, which reads each storeforwardTopic
 * element into a bean, and passes that list to initTopic. It then parses the same text again and
 * hands the document built by format2Doc to saveToFile. format2Doc loads the existing file or
 * starts a new storeforwardTopics root, replaces entries with a matching id and appends the new
 * ones. A null body does nothing, and autoRun always returns null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.storeForward.TopicManager;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TopicInitInvoker extends AbstractAutoRunInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
		TopicInitInvoker.class);

	/**
	 * Computed once when the class loads, from ESBConfig's install root; format2Doc appends
	 * "/topicManager.xml" to it.
	 */
	private static String topicPath = ESBConfig.getConfig().getInstallRoot()
		+ File.separator + "topic";

	public TopicInitInvoker()
	{
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers)
	{
		if (body != null)
		{
			// If decoding fails, mes stays empty and buildBean cannot parse it, so an empty topic
			// list is passed on.
			String mes = "";

			try
			{
				mes = new String(body, "utf-8");
				if (log.isInfoEnabled())
				{
					log.info("Receive Message："+ mes);
				}
			} catch (UnsupportedEncodingException e)
			{
				if(log.isErrorEnabled()){
					log.error("主题消息解析错误！");
				}
			}

			// initTopic and saveToFile each get their own list parsed from the same text, so both
			// see the same topics.
			TopicManager.getInstance().initTopic(buildBean(mes));
			TopicManager.getInstance().saveToFile(
				format2Doc(buildBean(mes)));
		}
		return null;

	}

	/**
	 * Merges the beans into the stored document and returns it without writing it; saving is left
	 * to the caller (autoRun passes it to saveToFile).
	 */
	private Document format2Doc(List<TopicBean> beanList)
	{
		File topicFile = new File(topicPath + "/topicManager.xml");
		SAXReader reader = new SAXReader();
		Document doc = null;
		Element roots = null;
		// A missing file is created empty on disk while the document is built in memory; if
		// createNewFile fails, the stack trace is printed and the in-memory document is still
		// returned.
		if (!topicFile.exists())
		{
			try
			{
				topicFile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			doc = DocumentHelper.createDocument();
			roots = doc.addElement("storeforwardTopics");

		} else
		{
			try
			{
				// An existing file that cannot be parsed is started again from a new root.
				doc = reader.read(topicFile);
			} catch (DocumentException e)
			{
				e.printStackTrace();
				doc = DocumentHelper.createDocument();
				doc.addElement("storeforwardTopics");
			}
			roots = doc.getRootElement();
		}

		// A storeforwardTopic element already in the file with the same id is removed before the
		// new entry is appended.
		for (TopicBean topicBean : beanList)
		{
			// The matching elements are copied into a new list, so removing one does not change
			// the list being walked. For example, a file holding ids T1 and T2 plus a bean with id
			// T2 ends with T1 followed by the new T2.
			for (Object existing : new ArrayList<Object>(roots.elements("storeforwardTopic")))
			{
				Element old = (Element) existing;
				if (topicBean.getID().equals(old.elementText("id")))
				{
					roots.remove(old);
				}
			}
			Element root = roots.addElement("storeforwardTopic");
			root.addElement("id").addText(topicBean.getID());
			root.addElement("name").addText(topicBean.getName());
			root.addElement("interval").addText(topicBean.getInterval());
			root.addElement("invoke").addText(topicBean.getService());
			root.addElement("callbackService").addText(topicBean.getCallback());

			Element messagePublicer = root.addElement("messagePublicer");
			// Each comma-separated publisher becomes its own publicer element, so "a,b" gives two
			// elements; buildBean joins them back the same way.
			String[] publishers = topicBean.getPublisher().split(",");
			for (int i = 0; i < publishers.length; i++)
			{
				messagePublicer.addElement("publicer").addText(publishers[i]);
			}

			Element messageReciver = root.addElement("messageReciver");
			// Subscribers are split on commas in the same way, one reciver element each.
			String[] subscribers = topicBean.getSubscriber().split(",");
			for (int i = 0; i < subscribers.length; i++)
			{
				messageReciver.addElement("reciver").addText(subscribers[i]);
			}
			
			root.addElement("retryType").addText(topicBean.getRedelivery());
			root.addElement("retryCount").addText(topicBean.getRetry());
			root.addElement("topicState").addText(topicBean.getStatus());
			root.addElement("messageMaxLength").addText(topicBean.getMaxlen());
			root.addElement("dynamicFlag").addText(topicBean.getDynamic());
			root.addElement("identifier").addText(topicBean.getIdentifier());
		}
		return doc;
	}

	/**
	 * Parses the root's storeforwardTopic children into beans, in document order. A parse or
	 * parser-feature failure is logged and the empty list is returned.
	 */
	private List<TopicBean> buildBean(String xmlstring)
	{
		List<TopicBean> beanList = new ArrayList<TopicBean>();
		try
		{
			// external entities and DTDs are not resolved for incoming messages
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document dom = saxReader.read(new StringReader(xmlstring));
			Element roots = dom.getRootElement();
			List elements = roots.elements("storeforwardTopic");
			for (int i = 0; i < elements.size(); i++)
			{
				TopicBean topicBean = new TopicBean();

				Element root = (Element) elements.get(i);
				// The id text is stored through both setId and setID.
				topicBean.setId(root.element("id").getText() != null ? root
					.element("id").getText() : "");
				topicBean.setID(root.element("id").getText() != null ? root
					.element("id").getText() : "");
				topicBean.setName(root.element("name").getText() != null ? root
					.element("name").getText() : "");
				topicBean
					.setService(root.element("invoke").getText() != null ? root
						.element("invoke").getText() : "");
				topicBean
					.setCallback(root.element("callbackService").getText() != null ? root
						.element("callbackService").getText()
						: "");

				// Receiver texts are trimmed and joined with commas, and the trailing comma is
				// then cut off: " a " and "b" give "a,b". No messageReciver element or no reciver
				// children leaves the value empty.
				String subscriber = "";
				Element messageReciver = root.element("messageReciver");
				if (messageReciver != null)
				{
					List<Element> list = messageReciver.elements("reciver");
					if (list != null && list.size() > 0)
					{
						for (Element el : list)
						{
							subscriber = subscriber + el.getTextTrim() + ",";
						}
					}
				}
				if (subscriber.length() > 0
					&& subscriber.substring(0, subscriber.length() - 1).length() > 0)
				{
					topicBean
						.setSubscriber(subscriber.substring(0, subscriber
							.length() - 1));
				} else
				{
					topicBean.setSubscriber(subscriber);
				}

				// The fallbacks used when getText returns null are retryType "0", retryCount "3",
				// interval "60", topicState "0" and messageMaxLength "524288".
				topicBean
					.setRedelivery(root.element("retryType").getText() != null ? root
						.element("retryType").getText()
						: "0");

				// Publishers are joined with the same trim-and-comma rule as the receivers above.
				String publisher = "";
				Element messagePublicer = root.element("messagePublicer");
				if (messagePublicer != null)
				{
					List<Element> list = messagePublicer.elements("publicer");
					if (list != null && list.size() > 0)
					{
						for (Element el : list)
						{
							publisher = publisher + el.getTextTrim() + ",";
						}
					}
				}
				if (publisher.length() > 0
					&& publisher.substring(0, publisher.length() - 1).length() > 0)
				{
					topicBean
						.setPublisher(publisher.substring(0, publisher
							.length() - 1));
				} else
				{
					topicBean.setPublisher(publisher);
				}

				topicBean
					.setRetry(root.element("retryCount").getText() != null ? root
						.element("retryCount").getText() : "3");
				topicBean
					.setInterval(root.element("interval").getText() != null ? root
						.element("interval").getText()
						: "60");
				topicBean
					.setStatus(root.element("topicState").getText() != null ? root
						.element("topicState").getText()
						: "0");
				topicBean
					.setMaxlen(root.element("messageMaxLength").getText() != null ? root
						.element("messageMaxLength").getText()
						: "524288");
				// Only the exact text "true" maps to "0"; any other text maps to "1".
				topicBean
					.setDynamic(root.element("dynamicFlag").getText()
						.equals("true") ? "0" : "1");

				topicBean
					.setIdentifier(root.element("identifier").getText() != null ? root
						.element("identifier").getText()
						: "");
				
				// The bean is added only after every field is set, so a missing child element
				// throws before a partial bean enters the list.
				beanList.add(topicBean);
			}
		} catch (DocumentException | SAXException e)
		{
			if(log.isErrorEnabled()){
				log.error("主题消息解析错误！");
			}
		}


		return beanList;
	}
}
