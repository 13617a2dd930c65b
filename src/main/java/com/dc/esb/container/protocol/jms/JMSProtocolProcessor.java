/*
 * Converts JMS protocol settings between an XML document and a JMSProtocolConfig. read parses the
 * headers, common, request and response sections, plus an optional advanced section, into a new
 * config. write builds the same five sections and hands the document to FormatXmlUtils. The
 * instance flags isServer and isAsyn are set while the headers section is handled, and they then
 * steer which elements the common, request and response steps read or write, so headers are
 * processed first in both directions. In async mode the request or response section is skipped
 * depending on side and I/O direction, while the other modes handle both.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Each instance carries mode state in two fields that outlive a single call. A document that omits
 * side or mode therefore inherits the values left by an earlier read or write on the same
 * instance.
 */
public class JMSProtocolProcessor extends AdvancedProtocolProcessor
		implements
		ProtocolProcessor<JMSProtocolConfig> {

	/**
	 * Set from the side element on read ("server" gives true, "client" gives false) or from
	 * getServerSide on write. On read, an absent side element leaves the value from the previous
	 * call, which is false on a new instance.
	 */
	private boolean isServer = false;
	/**
	 * True only for mode 1 (asynchronous); synchronous (0) and pseudo-asynchronous (2) both clear
	 * it. If the mode element is absent on read, or the mode is -1 on write, the value from an
	 * earlier call on this instance remains.
	 */
	private boolean isAsyn = false; // 是否是异步
	/**
	 * Parses the whole reader into a dom4j document, then fills a new config section by section.
	 * The headers element must exist, and so must common when not async, and request or response
	 * whenever its branch runs; a missing one surfaces as a NullPointerException from elementText
	 * on null.
	 */
	@Override
	public JMSProtocolConfig read(Reader reader) throws IOException {
		JMSProtocolConfig config = new JMSProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		Document doc = null;
		try {
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			e.printStackTrace();
			// A parse failure is rethrown as an IOException carrying the DocumentException's
			// message and cause, so callers deal with one checked exception type.
			throw (IOException) new IOException(e.getMessage()).initCause(e);
		}
		Element root = doc.getRootElement();
		
		// 协议头属性
		this.parseProtocolHeader(config, root);
		// Header parsing has to come before these three calls because it sets isServer and isAsyn,
		// which each of them tests.
		this.parseProtocolCommon(config,root);
		this.parseProtocolRequest(config,root);
		this.parseProtocolResponse(config,root);
		
		// The advanced section is optional; without it no advanced parameters are added to the
		// config.
		Element advance = root.element("advanced");
		if(advance != null){
			this.parseProtocolAdvanced(config,advance);
		}
		return config;
	}
	/**
	 * Each advance child yields one pair from its advancedParamKey and advancedParamValue texts. A
	 * pair whose value is missing or only whitespace is skipped, so a parameter written with an
	 * empty value disappears on the next read. Values that are kept are stored untrimmed, and the
	 * key is passed as found.
	 */
	private void parseProtocolAdvanced( JMSProtocolConfig config,Element advance) {
		List<Element> list = advance.elements("advance");
		if(list.size()>0){
			for(Iterator it=list.iterator();it.hasNext();){
				Element el = (Element)it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				if(attrValue != null && attrValue.trim().length()>0)
				config.addAdvancedParam(attrName, attrValue);
			}		
		}
	}
	/**
	 * Shared settings are read only when the mode is not async, matching writeProtocolcommon. The
	 * lowercase element names ("pkgs", "authentication") are looked up first, then the capitalized
	 * names ("Pkgs", "Authentication") that writeProtocolcommon writes.
	 */
	private void parseProtocolCommon ( JMSProtocolConfig config,Element root )
	{
		Element commen = root.element("common");
		if ( !isAsyn )
		{
			// A value is set only when one of the two spellings is present, so absent settings
			// keep whatever the common config already held.
			String pkgs = commen.elementText("pkgs") != null ? commen.elementText("pkgs") : commen.elementText("Pkgs");
			JMSBaseConfig bc = config.getCommonConfig();
			if ( pkgs != null )
			{
				bc.setPkgs(pkgs);
			}
			String authentication = commen.elementText("authentication") != null ? commen.elementText("authentication") : commen.elementText("Authentication");
			if ( authentication != null )
			{
				bc.setAuthentication(authentication);
			}
			String principal = commen.elementText("principal") != null ? commen.elementText("principal") : commen.elementText("Principal");
			if ( principal != null )
			{
				bc.setPrincipal(principal);
			}
			String credential = commen.elementText("credential") != null ? commen.elementText("credential") : commen.elementText("Credential");
			if ( credential != null )
			{
				bc.setCredential(credential);
			}
		}

	}
	/**
	 * Fills the response config, picking one of four element sets by side and by async flag. In
	 * async mode a server reads this section only for ioDirection 2 and a client only for 1; any
	 * other direction returns with the response config untouched. For example, an async server
	 * with DataIn/DataOut (0) reads no response at all. In the other modes the section is read
	 * whenever this method runs. In every branch an absent element means its setter is never
	 * called.
	 */
	private void parseProtocolResponse ( JMSProtocolConfig config,Element root )
	{
		Element response = root.element("response");
		if ( isAsyn )
		{
			if ( isServer )
			{
				if ( config.getIODirection() != 2 )
				{
					return;
				}
			}
			else
			{
				if ( config.getIODirection() != 1 )
				{
					return;
				}
			}
		}

		JMSBaseConfig cfg = config.getRespConfig();
		if ( isServer )
		{
			if ( isAsyn )
			{
				// The async server branch reads its own Pkgs, Authentication, Principal and
				// Credential, but it reads no selector.
				String jndiContextFactory = response.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = response.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = response.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = response.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String pkgs = response.elementText("Pkgs");
				if ( pkgs != null )
				{
					cfg.setPkgs(pkgs);
				}
				String authentication = response.elementText("Authentication");
				if ( authentication != null )
				{
					cfg.setAuthentication(authentication);
				}
				String principal = response.elementText("Principal");
				if ( principal != null )
				{
					cfg.setPrincipal(principal);
				}
				String credential = response.elementText("Credential");
				if ( credential != null )
				{
					cfg.setCredential(credential);
				}

				String sessioncount = response.elementText("SessionCount");
				// A blank count is ignored and a negative one is dropped, so "-3" leaves the
				// existing count unchanged. A non-numeric value such as "abc" makes
				// Integer.parseInt throw NumberFormatException out of read.
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String propHeader = response.elementText("PropHeader");
				// parseHeader returns null for an absent, blank or malformed value, and in that
				// case the existing header map stays in place.
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = response.elementText("locationDepend");
				if ( locationDepend != null )
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case, so "1"
					// or "yes" are read as false.
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}

			}
			else
			{
				// 同步
				String jndiContextFactory = response.elementText("JNDIContextFactory");
				// The sync server branch reads only the connection fields, SessionCount,
				// PropHeader and locationDepend. Pkgs and the credential elements in a response
				// element are ignored here because the request section carries them.
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = response.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = response.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = response.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String sessioncount = response.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String propHeader = response.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = response.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}
			}
		}
		else
		{
			// client端
			if ( isAsyn )
			{

				String jndiContextFactory = response.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = response.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = response.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				// Client response branches read a selector, while the server response branches do
				// not; the writer mirrors this split.
				String selector = response.elementText("selector");
				if ( selector != null )
				{
					cfg.setSelector(selector);
				}
				String queueName = response.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String pkgs = response.elementText("Pkgs");
				if ( pkgs != null )
				{
					cfg.setPkgs(pkgs);
				}
				String authentication = response.elementText("Authentication");
				if ( authentication != null )
				{
					cfg.setAuthentication(authentication);
				}
				String principal = response.elementText("Principal");
				if ( principal != null )
				{
					cfg.setPrincipal(principal);
				}
				String credential = response.elementText("Credential");
				if ( credential != null )
				{
					cfg.setCredential(credential);
				}

				String sessioncount = response.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String propHeader = response.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}
				String readTimeout = response.elementText("readTimeout");
				if ( readTimeout != null )
				{
					long timeout = Long.parseLong(readTimeout);
					// Non-positive timeouts are clamped to 0, so "-500" stores 0. The async client
					// writer emits readTimeout only when it is above 0, so a 0 timeout round-trips
					// as an absent element. A non-numeric value throws NumberFormatException.
					cfg.setReadTimeout(timeout <= 0 ? 0 : timeout);
				}

				String locationDepend = response.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}

			}
			else
			{
				// Like the sync server branch, this one reads no Pkgs, Authentication, Principal
				// or Credential from the response element.
				String jndiContextFactory = response.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = response.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = response.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}

				String selector = response.elementText("selector");
				if ( selector != null )
				{
					cfg.setSelector(selector);
				}
				String queueName = response.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}

				String sessioncount = response.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}
				
				
				String propHeader = response.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String readTimeout = response.elementText("readTimeout");
				if ( readTimeout != null )
				{
					// Here the parsed value is stored without clamping. The matching writer always
					// emits readTimeout, so 0 round-trips as "0".
					cfg.setReadTimeout(Long.parseLong(readTimeout));
				}

				String locationDepend = response.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}

			}
		}
	}
	/**
	 * Fills the request config. Its async direction tests are the reverse of
	 * parseProtocolResponse's: a server reads the request only for ioDirection 1 and a client only
	 * for 2. So with direction 1 or 2 exactly one of the two sections is read per side, and with
	 * direction 0 neither is. For example, an async client with DataIn (1) returns at once,
	 * leaving the request config as constructed.
	 */
	private void parseProtocolRequest ( JMSProtocolConfig config,Element root )
	{
		Element request = root.element("request");
		if ( isAsyn )
		{
			if ( isServer )
			{
				if ( config.getIODirection() != 1 )
				{
					return;
				}
			}
			else
			{
				if ( config.getIODirection() != 2 )
				{
					return;
				}
			}
		}

		JMSBaseConfig cfg = config.getReqConfig();
		if ( isServer )
		{
			if ( isAsyn )
			{
				String jndiContextFactory = request.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = request.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = request.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = request.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				// Server request branches read a selector, while client request branches do not,
				// matching what writeProtocolrequest emits.
				String selector = request.elementText("selector");
				if ( selector != null )
				{
					cfg.setSelector(selector);
				}
				String pkgs = request.elementText("Pkgs");
				if ( pkgs != null )
				{
					cfg.setPkgs(pkgs);
				}
				String authentication = request.elementText("Authentication");
				if ( authentication != null )
				{
					cfg.setAuthentication(authentication);
				}
				String principal = request.elementText("Principal");
				if ( principal != null )
				{
					cfg.setPrincipal(principal);
				}
				String credential = request.elementText("Credential");
				if ( credential != null )
				{
					cfg.setCredential(credential);
				}

				String sessioncount = request.elementText("SessionCount");
				// The SessionCount rules are the same as in the response branches: blank ignored,
				// negative dropped, non-numeric throws.
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String propHeader = request.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = request.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}
			}
			else
			{
				// 同步
				String jndiContextFactory = request.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = request.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = request.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = request.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String sessioncount = request.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String pkgs = request.elementText("Pkgs");
				// bc is the same request config object as cfg, so these four values land in the
				// request config and not in the common config.
				JMSBaseConfig bc = config.getReqConfig();
				if ( pkgs != null )
				{
					bc.setPkgs(pkgs);
				}
				String authentication = request.elementText("Authentication");
				if ( authentication != null )
				{
					bc.setAuthentication(authentication);
				}
				String principal = request.elementText("Principal");
				if ( principal != null )
				{
					bc.setPrincipal(principal);
				}
				String credential = request.elementText("Credential");
				if ( credential != null )
				{
					bc.setCredential(credential);
				}

				String selector = request.elementText("selector");
				if ( selector != null )
				{
					cfg.setSelector(selector);
				}

				String propHeader = request.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = request.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}

			}
		}
		else
		{
			// client端
			if ( isAsyn )
			{

				// The async client request reads its own credentials and packages but no selector.
				String jndiContextFactory = request.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = request.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = request.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = request.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String pkgs = request.elementText("Pkgs");
				if ( pkgs != null )
				{
					cfg.setPkgs(pkgs);
				}
				String authentication = request.elementText("Authentication");
				if ( authentication != null )
				{
					cfg.setAuthentication(authentication);
				}
				String principal = request.elementText("Principal");
				if ( principal != null )
				{
					cfg.setPrincipal(principal);
				}
				String credential = request.elementText("Credential");
				if ( credential != null )
				{
					cfg.setCredential(credential);
				}
				String sessioncount = request.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String propHeader = request.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = request.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}

			}
			else
			{
				String jndiContextFactory = request.elementText("JNDIContextFactory");
				if ( jndiContextFactory != null )
				{
					cfg.setJndiContextFactory(jndiContextFactory);
				}
				String providerURL = request.elementText("ProviderURL");
				if ( providerURL != null )
				{
					cfg.setProviderUrl(providerURL);
				}
				String connectionFactory = request.elementText("ConnectionFactory");
				if ( connectionFactory != null )
				{
					cfg.setConnectionFactory(connectionFactory);
				}
				String queueName = request.elementText("QueueName");
				if ( queueName != null )
				{
					cfg.setQueueName(queueName);
				}
				String sessioncount = request.elementText("SessionCount");
				if ( sessioncount != null && !sessioncount.trim().equals("") )
				{
					int scount = Integer.parseInt(sessioncount);
					if ( scount >= 0 )
					{
						cfg.setSessioncount(scount);
					}
				}

				String pkgs = request.elementText("Pkgs");
				// As in the sync server branch, bc is the request config itself, so Pkgs and the
				// credentials go into getReqConfig.
				JMSBaseConfig bc = config.getReqConfig();
				if ( pkgs != null )
				{
					bc.setPkgs(pkgs);
				}
				String authentication = request.elementText("Authentication");
				if ( authentication != null )
				{
					bc.setAuthentication(authentication);
				}
				String principal = request.elementText("Principal");
				if ( principal != null )
				{
					bc.setPrincipal(principal);
				}
				String credential = request.elementText("Credential");
				if ( credential != null )
				{
					bc.setCredential(credential);
				}

				String propHeader = request.elementText("PropHeader");
				Map<String, String> header = parseHeader(propHeader);
				if ( header != null )
				{
					cfg.setPropHeader(header);
				}

				String locationDepend = request.elementText("locationDepend");
				if ( locationDepend != null )
				{
					cfg.setLocationDepend(Boolean.parseBoolean(locationDepend));
				}
			}
		}
	}
	
	/**
	 * Turns "A=B;C=D" into a map, trimming both key and value of each pair. Example: " x = 1 ;y=2"
	 * gives x=1 and y=2. Only the first '=' splits a pair, so "a=b=c" maps a to "b=c", and a
	 * repeated key keeps its last value. Returns null for a null or blank input.
	 */
	private Map<String, String> parseHeader ( String propHeader )
	{
		Map<String, String> header = null;
		if ( propHeader != null && propHeader.trim().length() > 0 )
		{
			header = new HashMap<String, String>();
			try
			{
				// String.split drops trailing empty strings, so a trailing ';' is harmless. An
				// empty middle segment, as in "a=1;;b=2", has no '=' and invalidates the whole
				// value.
				String[] props = propHeader.split(";");
				if ( props != null && props.length > 0 )
				{
					for ( String prop : props )
					{
						int eqIndex = prop.indexOf("=");
						// "a=" fails because '=' is the last character, and "=a" fails because it
						// is the first. The check runs on the untrimmed segment, so " =a" passes
						// and yields an empty key.
						if ( eqIndex == -1 || eqIndex == 0 || eqIndex == prop.length() - 1 )
						{
							throw new Exception("PropHeader doesnot match the format: \"A=B[;C=D]\"");
						}
						header.put(prop.substring(0, eqIndex).trim(), prop.substring(eqIndex + 1).trim());
					}
				}
			}
			catch ( Exception e )
			{
				// Any invalid segment discards the pairs already collected. The stack trace is
				// printed and null is returned, which callers treat as "no header".
				e.printStackTrace();
				header = null;
			}
		}
		return header;
	}

	/**
	 * Besides filling the config, this sets isServer and isAsyn as side effects. side must be
	 * exactly "server" or "client", while mode is matched ignoring case and maps to 0, 1 or 2. Any
	 * other side or mode text throws IOException and aborts read.
	 */
	private void parseProtocolHeader ( JMSProtocolConfig config,Element root ) throws IOException
	{
		Element element = root.element("headers");
		String side = element.elementText("side");
		if ( side != null )
		{
			if ( "server".equals(side) )
			{
				isServer = true;
			}
			else if ( "client".equals(side) )
			{
				isServer = false;
			}
			else
			{
				throw new IOException("Unrecognized server/client side!");
			}
		}
		// This runs even without a side element, storing the flag left by an earlier call on this
		// instance.
		config.setServerSide(isServer);

		String protocolName = element.elementText("protocolName");
		if ( protocolName != null )
		{
			config.setProtocolName(protocolName);
		}

		String mode = element.elementText("mode");
		if ( mode != null )
		{
			if ( "synchronous".equalsIgnoreCase(mode) )
			{
				config.setMode(0);
				isAsyn = false;
			}
			else if ( "asynchronous".equalsIgnoreCase(mode) )
			{
				config.setMode(1);
				isAsyn = true;
			}
			else if ( "pseudo-asynchronous".equalsIgnoreCase(mode) )
			{
				config.setMode(2);
				isAsyn = false;
			}
			else
			{
				throw new IOException("Unrecognized protocol mode: " + mode);
			}

		}

		String ioDirection = element.elementText("ioDirection");
		if ( ioDirection != null )
		{
			// Only these two exact strings are recognised; every other text, including a
			// misspelling such as "Dataout", becomes direction 2.
			if ( "DataIn/DataOut".equals(ioDirection) )
			{
				config.setIODirection(0);
			}
			else if ( "DataIn".equals(ioDirection) )
			{
				config.setIODirection(1);
			}
			else
			{
				config.setIODirection(2);
			}
		}

		String id = element.elementText("id");
		if ( id != null )
		{
			config.setID(id);
		}
	}

	/**
	 * Creates the five section elements in a fixed order before filling any of them, so they keep
	 * that order, and a step that adds nothing still leaves an empty element. writeProtocolHeaders
	 * runs first because it sets isServer and isAsyn for the later steps. An IOException from it
	 * stops write before format is called, so nothing reaches the writer.
	 */
	@Override
	public void write(JMSProtocolConfig config, Writer writer)
			throws IOException {
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		Element headers = root.addElement("headers");
		Element common = root.addElement("common");
		Element request = root.addElement("request");
		Element response = root.addElement("response");
		Element advanced = root.addElement("advanced");
		this.writeProtocolHeaders(config, headers);
		this.writeProtocolcommon(config, common);
		this.writeProtocolrequest(config, request);
		this.writeProtocolresponse(config, response);
		this.writeProtocoladvanced(config, advanced);
		FormatXmlUtils.format(document, writer);
	}
	
	/**
	 * Uses the same async skip rule as parseProtocolRequest, leaving the request element empty
	 * when skipped. A field becomes an element only when it is non-null; selector must also be
	 * non-empty and SessionCount non-zero, while locationDepend is written in every branch.
	 * Element order differs between branches, which does not matter to the reader because it looks
	 * elements up by name.
	 */
	private void writeProtocolrequest ( JMSProtocolConfig config,Element request )
	{
		if ( isAsyn )
		{
			if ( isServer )
			{
				if ( config.getIODirection() != 1 )
				{
					return;
				}
			}
			else
			{
				if ( config.getIODirection() != 2 )
				{
					return;
				}
			}
		}

		JMSBaseConfig cfg = config.getReqConfig();
		if ( isServer )
		{
			if ( isAsyn )
			{

				if ( cfg.getJndiContextFactory() != null )
				{
					request.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					request.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getSelector() != null && !cfg.getSelector().equals("") )
				{
					request.addElement("selector").addText(cfg.getSelector());
				}

				if ( cfg.getConnectionFactory() != null )
				{
					request.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					request.addElement("QueueName").addText(cfg.getQueueName());
				}
				// A count of 0 is omitted, so on the next read the session count setter is not
				// called.
				if ( cfg.getSessioncount() != 0 )
				{
					request.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}
				if ( cfg.getAuthentication() != null )
				{
					request.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getCredential() != null )
				{
					request.addElement("Credential").addText(cfg.getCredential());
				}
				if ( cfg.getPrincipal() != null )
				{
					request.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getPkgs() != null )
				{
					request.addElement("Pkgs").addText(cfg.getPkgs());
				}

				if ( cfg.getPropHeader() != null )
				{
					// The Map overload joins the entries into "k=v;k=v". An empty map yields null,
					// so no PropHeader element is written.
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						request.addElement("PropHeader").addText(propHeader);
				}
				// The boolean's text, "true" or "false", is what parseProtocolRequest feeds back
				// to Boolean.parseBoolean.
				request.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
			else
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					request.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					request.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getSelector() != null && !cfg.getSelector().equals("") )
				{
					request.addElement("selector").addText(cfg.getSelector());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					request.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					request.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					request.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}
				if ( cfg.getPkgs() != null )
				{
					request.addElement("Pkgs").addText(cfg.getPkgs());
				}
				if ( cfg.getAuthentication() != null )
				{
					request.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getPrincipal() != null )
				{
					request.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getCredential() != null )
				{
					request.addElement("Credential").addText(cfg.getCredential());
				}
				

				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						request.addElement("PropHeader").addText(propHeader);
				}
				request.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
		}
		else
		{
			// The client request branches write no selector, and the client request reader does
			// not look for one.
			if ( isAsyn )
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					request.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					request.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					request.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					request.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					request.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}

				if ( cfg.getAuthentication() != null )
				{
					request.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getCredential() != null )
				{
					request.addElement("Credential").addText(cfg.getCredential());
				}
				if ( cfg.getPrincipal() != null )
				{
					request.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getPkgs() != null )
				{
					request.addElement("Pkgs").addText(cfg.getPkgs());
				}
				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						request.addElement("PropHeader").addText(propHeader);
				}
				request.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
			else
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					request.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					request.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					request.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					request.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					request.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}
				if ( cfg.getPkgs() != null )
				{
					request.addElement("Pkgs").addText(cfg.getPkgs());
				}
				if ( cfg.getAuthentication() != null )
				{
					request.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getPrincipal() != null )
				{
					request.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getCredential() != null )
				{
					request.addElement("Credential").addText(cfg.getCredential());
				}
				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						request.addElement("PropHeader").addText(propHeader);
				}
				
				request.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
		}
	}
	
	/**
	 * Uses the same async skip rule as parseProtocolResponse. In the non-async branches, Pkgs,
	 * Authentication, Principal and Credential come from the request config, and the response
	 * reader does not read them back. The request section is where those values return to the
	 * config.
	 */
	private void writeProtocolresponse ( JMSProtocolConfig config,Element response )
	{
		if ( isAsyn )
		{
			if ( isServer )
			{
				if ( config.getIODirection() != 2 )
				{
					return;
				}
			}
			else
			{
				if ( config.getIODirection() != 1 )
				{
					return;
				}
			}
		}

		JMSBaseConfig cfg = config.getRespConfig();
		// The request config is read here only by the sync branches, for the four package and
		// credential elements.
		JMSBaseConfig cfg_req = config.getReqConfig();
		if ( isServer )
		{
			if ( isAsyn )
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					response.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					response.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					response.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					response.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					response.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}
				if ( cfg.getAuthentication() != null )
				{
					response.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getCredential() != null )
				{
					response.addElement("Credential").addText(cfg.getCredential());
				}
				if ( cfg.getPrincipal() != null )
				{
					response.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getPkgs() != null )
				{
					response.addElement("Pkgs").addText(cfg.getPkgs());
				}
				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						response.addElement("PropHeader").addText(propHeader);
				}
				response.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
			else
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					response.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					response.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					response.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					response.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					response.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}

				// These four come from cfg_req, so the response element repeats the request's
				// values rather than any held in the response config.
				if ( cfg_req.getPkgs() != null )
				{
					response.addElement("Pkgs").addText(cfg_req.getPkgs());
				}
				if ( cfg_req.getAuthentication() != null )
				{
					response.addElement("Authentication").addText(cfg_req.getAuthentication());
				}
				if ( cfg_req.getPrincipal() != null )
				{
					response.addElement("Principal").addText(cfg_req.getPrincipal());
				}
				if ( cfg_req.getCredential() != null )
				{
					response.addElement("Credential").addText(cfg_req.getCredential());
				}

				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						response.addElement("PropHeader").addText(propHeader);
				}
				response.addElement("locationDepend").addText(cfg.getLocationDepend() + "");
			}
		}
		else
		{
			// client端
			if ( isAsyn )
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					response.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}
				if ( cfg.getProviderUrl() != null )
				{
					response.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				// Selector is written only for the client side and only when it is non-empty,
				// matching the client response reader.
				if ( cfg.getSelector() != null && !cfg.getSelector().equals("") )
				{
					response.addElement("selector").addText(cfg.getSelector());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					response.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					response.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					response.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}

				if ( cfg.getAuthentication() != null )
				{
					response.addElement("Authentication").addText(cfg.getAuthentication());
				}
				if ( cfg.getCredential() != null )
				{
					response.addElement("Credential").addText(cfg.getCredential());
				}
				if ( cfg.getPrincipal() != null )
				{
					response.addElement("Principal").addText(cfg.getPrincipal());
				}
				if ( cfg.getPkgs() != null )
				{
					response.addElement("Pkgs").addText(cfg.getPkgs());
				}

				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						response.addElement("PropHeader").addText(propHeader);
				}
				// Only positive timeouts are written here, in line with the async client reader
				// turning non-positive values into 0.
				if ( cfg.getReadTimeout() > 0 )
					response.addElement("readTimeout").addText(cfg.getReadTimeout() + "");
				response.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
			else
			{
				if ( cfg.getJndiContextFactory() != null )
				{
					response.addElement("JNDIContextFactory").addText(cfg.getJndiContextFactory());
				}

				if ( cfg.getSelector() != null && !cfg.getSelector().equals("") )
				{
					response.addElement("selector").addText(cfg.getSelector());
				}
				if ( cfg.getProviderUrl() != null )
				{
					response.addElement("ProviderURL").addText(cfg.getProviderUrl());
				}
				if ( cfg.getConnectionFactory() != null )
				{
					response.addElement("ConnectionFactory").addText(cfg.getConnectionFactory());
				}
				if ( cfg.getQueueName() != null )
				{
					response.addElement("QueueName").addText(cfg.getQueueName());
				}
				if ( cfg.getSessioncount() != 0 )
				{
					response.addElement("SessionCount").addText(cfg.getSessioncount() + "");
				}
				if ( cfg_req.getPkgs() != null )
				{
					response.addElement("Pkgs").addText(cfg_req.getPkgs());
				}
				if ( cfg_req.getAuthentication() != null )
				{
					response.addElement("Authentication").addText(cfg_req.getAuthentication());
				}
				if ( cfg_req.getPrincipal() != null )
				{
					response.addElement("Principal").addText(cfg_req.getPrincipal());
				}
				if ( cfg_req.getCredential() != null )
				{
					response.addElement("Credential").addText(cfg_req.getCredential());
				}

				if ( cfg.getPropHeader() != null )
				{
					String propHeader = this.parseHeader(cfg.getPropHeader());
					if ( propHeader != null )
						response.addElement("PropHeader").addText(propHeader);
				}

				// The sync client writes readTimeout unconditionally, so even 0 appears as "0".
				response.addElement("readTimeout").addText(cfg.getReadTimeout() + "");
				response.addElement("locationDepend").addText(cfg.getLocationDepend() + "");

			}
		}
	}
	/**
	 * Writes the shared settings only when the mode is not async. The element names are
	 * capitalized, and the parser accepts them as well as lowercase names.
	 */
	private void writeProtocolcommon ( JMSProtocolConfig config,Element commen )
	{
		if ( !isAsyn )
		{
			// In async mode the common element is left empty, and the reader skips it in that mode
			// too.
			JMSBaseConfig bc = config.getCommonConfig();
			if ( bc.getAuthentication() != null )

			{
				commen.addElement("Authentication").addText(bc.getAuthentication());
			}
			if ( bc.getCredential() != null )
			{
				commen.addElement("Credential").addText(bc.getCredential());
			}
			if ( bc.getPrincipal() != null )
			{
				commen.addElement("Principal").addText(bc.getPrincipal());
			}
			if ( bc.getPkgs() != null )
			{
				commen.addElement("Pkgs").addText(bc.getPkgs());
			}
		}

	}
	
	/**
	 * Reverse of the String overload. Entries are joined as key=value separated by ';' in the
	 * map's iteration order. Example: a map holding a=1 and b=2 gives "a=1;b=2" or "b=2;a=1"
	 * depending on that order. Returns null for an empty map, and callers check for null before
	 * calling.
	 */
	private String parseHeader ( Map<String, String> propHeader )
	{
		if ( propHeader.size() == 0 )
			return null;

		StringBuffer sb = new StringBuffer();
		for ( String key : propHeader.keySet() )
		{
			sb.append(key).append("=").append(propHeader.get(key)).append(";");
		}
		String str = sb.toString();
		// This drops the ';' appended after the last entry. The empty-map return above ensures the
		// string is never empty at this point.
		return str.substring(0, str.length() - 1);
	}
	
	/**
	 * Emits one advance element per property, each with advancedParamKey and advancedParamValue
	 * children, in the Properties enumeration order. Keys are cast to String, so a non-String key
	 * throws ClassCastException. A property with a blank value is written here but dropped again
	 * by parseProtocolAdvanced.
	 */
	private void writeProtocoladvanced(
			 JMSProtocolConfig config, Element advance) {
		Properties bc = config.getAdvanced();
		
		 for (Enumeration en = bc.keys(); en.hasMoreElements();) {
			 Element el = advance.addElement("advance");
			 String key = (String) en.nextElement();
			 el.addElement("advancedParamKey").addText(key);
			 String value = bc.getProperty(key);
			 el.addElement("advancedParamValue").addText(value);
		 }
		
		
	}
	
	/**
	 * Writes protocolName and id when non-null, mode for 0, 1 or 2, ioDirection for 0, 1 or 2, and
	 * side in every case. Along the way it sets isAsyn from the mode and isServer from
	 * getServerSide, which the later write steps read.
	 */
	private void writeProtocolHeaders ( JMSProtocolConfig config,Element headers ) throws IOException
	{
		if ( config.getProtocolName() != null )
		{
			headers.addElement("protocolName").addText(config.getProtocolName());
		}
		if ( config.getID() != null )
		{
			headers.addElement("id").addText(config.getID());
		}

		// A mode of -1 omits the element and leaves isAsyn unchanged. On read the absent element
		// also leaves the mode setter uncalled.
		if ( config.getMode() != -1 )
		{
			switch ( config.getMode() )
			{
			case 0:
			{
				headers.addElement("mode").addText("synchronous");
				isAsyn = false;
				break;
			}
			case 1:
			{
				headers.addElement("mode").addText("asynchronous");
				isAsyn = true;
				break;
			}
			case 2:
			{
				headers.addElement("mode").addText("pseudo-asynchronous");
				isAsyn = false;
				break;
			}
			default:
				// This throws after protocolName and id have been added, but the document is
				// discarded because write does not reach format.
				throw new IOException("Unrecognized protocol mode: " + config.getMode());
			}
		}
		// There is no default case, so an ioDirection outside 0 to 2 adds no element. The reader
		// would then leave the direction setter uncalled.
		switch ( config.getIODirection() )
		{
		case 0:
		{
			headers.addElement("ioDirection").addText("DataIn/DataOut");
			break;
		}
		case 1:
		{
			headers.addElement("ioDirection").addText("DataIn");
			break;
		}
		case 2:
		{
			headers.addElement("ioDirection").addText("DataOut");
			break;
		}
		}
		// isServer is refreshed from the config on every call, unlike isAsyn, which changes only
		// for modes 0 to 2.
		isServer = config.getServerSide();
		if ( isServer )
		{
			headers.addElement("side").addText("server");
		}
		else
		{
			headers.addElement("side").addText("client");
		}

	}
	
	/**
	 * Reads a protocol XML file through read and writes the resulting config to another file
	 * through write, a manual round trip of both directions.
	 */
	public static void main(String... args) throws Exception{
		JMSProtocolProcessor processor = new JMSProtocolProcessor();
		JMSProtocolConfig config = processor.read(new FileReader(new File("E:\\管控 平台\\protocol\\jms.xml")));
		processor.write(config,new FileWriter(new File("e:\\jms.xml")));
		
	}

}
