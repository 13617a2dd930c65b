/*
 * Sends one request to a CORBA object through the naming service, choosing the stub class and
 * operation at run time from the config's properties. setConfig must be called before send,
 * because send reads the ip, port and properties from that CORBAProtocolConfig. start and stop do
 * nothing, and each send builds and tears down everything it uses.
 */
package com.dc.esb.container.protocol.corba.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.corba.CORBAProtocolConfig;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class CORBAClientConnector implements IClientConnector {

	private static final MyLog log = MyLogHelper.getFactory().getLog(CORBAClientConnector.class);

	private CORBAProtocolConfig config = null;

	private boolean isStarted = false;

	@Override
	public ProtocolConfig getConfig() {
		return this.config;
	}

	@Override
	public int getProtocolMode() {
		// Fixed at 0, the number CORBAProtocolProcessor uses for synchronous mode.
		return 0;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		// Always null, because replies come back as the return value of send.
		return null;
	}

	@Override
	public Object send(IBaseContext ctx) throws IOException {
		// 1.创建ORB对象
		Properties prop = new Properties();
		// These standard ORB properties give the host and port where resolve_initial_references
		// looks up NameService.
		prop.put("org.omg.CORBA.ORBInitialHost", config.getIp());
		prop.put("org.omg.CORBA.ORBInitialPort", String.valueOf(config.getPort()));
		String[] args = null;
		// A new ORB is created on every send() and is destroyed before send() returns.
		ORB orb = ORB.init(args, prop);
		String returnMessage = null;
		try {

			// A byte[] payload is used as is and a String is encoded as UTF-8. Both are then
			// decoded as UTF-8 text, because the remote operation is called with a String.
			Object operate = ctx.getLocalizedValue("originalData");

			byte[] msg = null;
			if (operate != null) {
				if (operate instanceof byte[]) {
					msg = (byte[]) operate;
				} else if (operate instanceof String) {
					String s = (String) operate;
					msg = s.getBytes("UTF-8");
				} else {
					msg = ObjectHelper.objectToByteArray(operate);
				}
			}

			String message = new String(msg, "UTF-8");
			// 2.获取NamingService的引用类对象
			org.omg.CORBA.Object objRef = orb.resolve_initial_references("NameService");

			// 3.打开命名服务
			NamingContext ncRef = NamingContextHelper.narrow(objRef);
			// 4.根据服务名称获取主体类 一定要和服务端的服务名称一致
			NameComponent nc = new NameComponent(config.getCorbaProperty().getProperty("implName"), "");
			// 5.为主体类构建完整路径
			NameComponent[] path = {nc};
			// 6.在命名服务器寻找服务对象
			// 动态加载辅助类
			Class Helper = Class.forName(config.getCorbaProperty().getProperty("helperName"));
			// 通过narrow方法强制转换
			Method method = Helper.getMethod("narrow", org.omg.CORBA.Object.class);
			// The class named by helperName supplies the static narrow that turns the resolved
			// naming entry into a typed stub. Method.invoke ignores its first argument when the
			// method is static.
			Object stub = method.invoke(Helper, ncRef.resolve(path));
			
			//通过结果类调用回调方法返回结果
			// 动态加载结果类
			Class result = Class.forName(config.getCorbaProperty().getProperty("resultName"));
			// 通过方法名调取方法
			Method resultMethod = result.getMethod(config.getCorbaProperty().getProperty("method"), String.class);
			// 接收返回结果
			returnMessage = (String) resultMethod.invoke(stub, message);
		} catch (InvalidName e) {
			// Checked CORBA naming failures and reflection failures are wrapped as IOException
			// with the cause kept. Runtime exceptions not listed here, such as ClassCastException,
			// propagate unchanged.
			throw new IOException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SecurityException e) {
			throw new IOException(e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		} catch (NotFound e) {
			throw new IOException(e.getMessage(), e);
		} catch (CannotProceed e) {
			throw new IOException(e.getMessage(), e);
		} catch (org.omg.CosNaming.NamingContextPackage.InvalidName e) {
			throw new IOException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// Runs on success and after any exception, including the ones that are not wrapped.
			orb.destroy();
		}
		return returnMessage;
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		// Any other ProtocolConfig type fails here with ClassCastException.
		this.config = (CORBAProtocolConfig) config ;

	}

	@Override
	public void start() throws ConnectException {

	}

	@Override
	public void stop() throws ConnectException {

	}

}
