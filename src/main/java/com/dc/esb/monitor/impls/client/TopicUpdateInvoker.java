/*
 * Applies a topic change sent by the console to the TopicManager singleton. invoke decodes the
 * UTF-8 body and reads the action from the MXSD_ACTION header. It then converts the text with
 * TopicManager.string2Bean and passes the action and the resulting beans to updateTopic. buildBean
 * is a local parser for storeforwardTopic elements that fills only the identity fields for a
 * "delete" action.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.storeForward.TopicManager;
import com.dc.esb.monitor.impls.beans.TopicBean;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TopicUpdateInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
		TopicUpdateInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException
	{
		// If decoding fails, mes stays empty and is still passed on to string2Bean.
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

		// Properties.getProperty returns null when the header is absent, and that null is passed
		// to updateTopic unchanged.
		String guidType = headers.getProperty("MXSD_ACTION");

		// The console sends one topic as TopicBean.format2String writes it (TopicSvc); a parse
		// failure gives a topic of default fields. SUCCESS is still returned.
		TopicManager.getInstance().updateTopic(guidType,
			TopicManager.getInstance().string2Bean(Collections.singletonList(mes)));
		return ICompInvoker.SUCCESS;
	}

	/**
	 * Reads each storeforwardTopic child into a bean. For the action "delete", only id, name and
	 * invoke are read and every other field is left unset. Parse or feature failures are logged,
	 * and the empty list is returned.
	 */
	private List<TopicBean> buildBean(String guidType, String xmlstring)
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
				topicBean.setId(root.element("id").getText() != null ? root
					.element("id").getText() : "");
				topicBean.setID(root.element("id").getText() != null ? root
					.element("id").getText() : "");
				topicBean.setName(root.element("name").getText() != null ? root
					.element("name").getText() : "");
				topicBean
					.setService(root.element("invoke").getText() != null ? root
						.element("invoke").getText() : "");
				// Putting the literal first makes a null guidType count as "not delete", so the
				// full bean is read.
				if (!"delete".equals(guidType))
				{
					topicBean
						.setCallback(root.element("callbackService").getText() != null ? root
							.element("callbackService").getText()
							: "");

					String subscriber = "";
					Element messageReciver = root.element("messageReciver");
					if (messageReciver != null)
					{
						List<Element> list = messageReciver
							.elements("reciver");
						if (list != null && list.size() > 0)
						{
							for (Element el : list)
							{
								subscriber = subscriber + el.getTextTrim()
									+ ",";
							}
						}
					}
					// Trimmed receiver texts are joined with commas, and the trailing comma is
					// removed: "x" and " y " give "x,y".
					if (subscriber.length() > 0
						&& subscriber.substring(0, subscriber.length() - 1)
						.length() > 0)
					{
						topicBean.setSubscriber(subscriber.substring(0,
							subscriber.length() - 1));
					} else
					{
						topicBean.setSubscriber(subscriber);
					}

					topicBean
						.setRedelivery(root.element("retryType").getText() != null ? root
							.element("retryType").getText()
							: "0");

					// Publishers use the same join rule as the receivers.
					String publisher = "";
					Element messagePublicer = root.element("messagePublicer");
					if (messagePublicer != null)
					{
						List<Element> list = messagePublicer
							.elements("publicer");
						if (list != null && list.size() > 0)
						{
							for (Element el : list)
							{
								publisher = publisher + el.getTextTrim() + ",";
							}
						}
					}
					if (publisher.length() > 0
						&& publisher.substring(0, publisher.length() - 1)
						.length() > 0)
					{
						topicBean.setPublisher(publisher.substring(0, publisher
							.length() - 1));
					} else
					{
						topicBean.setPublisher(publisher);
					}

					// When getText returns null, retryCount falls back to "3", interval to "60",
					// topicState to "0" and messageMaxLength to "524288".
					topicBean
						.setRetry(root.element("retryCount").getText() != null ? root
							.element("retryCount").getText()
							: "3");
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
					// The exact text "true" becomes "0"; anything else becomes "1".
					topicBean
						.setDynamic(root.element("dynamicFlag").getText()
							.equals("true") ? "0" : "1");

					topicBean
						.setIdentifier(root.element("identifier").getText() != null ? root
							.element("identifier").getText()
							: "");

					// This parser also reads issqueue into isqueue, which TopicInitInvoker's
					// parser does not.
					topicBean
						.setIsqueue(root.element("issqueue").getText() != null ? root
							.element("issqueue").getText()
							: "");
				}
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
