/*
 * Runs a business request through TokenManageDispatchImp and returns its result to the client as
 * an "INVOKE_BUSSINESS_FINISH" message. The request Properties are decoded from params index 1
 * under the same class whitelist as the other command services, then processed, then sent. Each of
 * the three phases is timed into a debug log. Any exception is printed and nothing is sent.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.TokenManageDispatchImp;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ServerCommandService implements CommandProcessor
{
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ServerCommandService.class);
	
	/**
	 * 是否为单元测试
	 */
	boolean test = false;
	
	@Override
	public Object executeService(SendService sendservice, String command, List params) {
		return null;
	}

	private static final List<String> ACCEPTED_CLASSES = Arrays.asList(
			"java.util.Properties", "java.util.Hashtable", "java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Boolean");

	/**
	 * Only the listed JDK classes may appear in the stream and proxy classes are always refused,
	 * so a request holding anything else fails here before processing.
	 */
	private static Properties readProperties(byte[] bs) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!ACCEPTED_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in request");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
				throw new InvalidClassException("proxy classes are not accepted in request");
			}
		};
		try {
			return (Properties) ois.readObject();
		} finally {
			ois.close();
		}
	}

	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
		
		try {
			// start and end are reused for each phase; with start 1000 and end 1012 the log
			// reports 12ms.
			long start = System.currentTimeMillis();
			byte[] bs = (byte[]) params.get(1);
			Properties requestProperties = readProperties(bs);
			long end = System.currentTimeMillis();
			if(log.isDebugEnabled())
				log.debug("ServerCommandService接收参数耗时：" + (end - start) + "ms");
			
			Object[] objs = new Object[2];
			
			start = System.currentTimeMillis();
			// When test is true the dispatcher is skipped and the reply carries empty Properties.
			if (test) {
				objs[0] = "INVOKE_BUSSINESS_FINISH";
				objs[1] = new Properties();
			} else {
				// 系统处理
				Properties resultProperties = TokenManageDispatchImp.getInstance().process(requestProperties);
				// A null result still gets a reply whose TOKENID is the empty string, so the
				// client always finds that key.
				if (resultProperties == null) {
					resultProperties = new Properties();
					resultProperties.put(TokenKeywords.TOKENID, "");
				}
				
				objs[0] = "INVOKE_BUSSINESS_FINISH";
				objs[1] = resultProperties;
			}
			
			end = System.currentTimeMillis();
			if(log.isDebugEnabled())
				log.debug("ServerCommandService处理耗时：" + (end - start) + "ms");
			
			//返回处理结果
			start = System.currentTimeMillis();
			// Send time is logged apart from processing time and covers only asynSendMessage.
			sendservice.asynSendMessage(objs);
			end = System.currentTimeMillis();
			if(log.isDebugEnabled())
				log.debug("ServerCommandService发送耗时：" + (end - start) + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
