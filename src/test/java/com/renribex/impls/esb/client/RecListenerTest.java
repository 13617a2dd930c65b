package com.renribex.impls.esb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renribex.impls.esb.Address;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

/**
 * A listener of a JMS address (RecListener, one a session of NormalMessageReceiverImpl) over a naming
 * provider of the test's own, whose connection factory hands out connections, sessions and receivers
 * that record the message listener set on them, and whose queues are those the test has bound.
 */
public class RecListenerTest {

	static final Set<String> bound = Collections.synchronizedSet(new HashSet<String>());
	static final List<MessageListener> attached = Collections.synchronizedList(new ArrayList<MessageListener>());

	/** A queue not yet bound when the listener starts: it is looked up again, and its receiver gets the listener once it is bound. */
	@Test
	public void aListenerWhoseQueueIsNotFoundAtStartTriesAgain() throws Exception {
		MessageListener listener = new MessageListener() {
			public void onMessage(Message message) {
			}
		};
		RecListener rec = new RecListener(new Address(Provider.class.getName(), "test://", "ConnectionFactory", "late.q", "late", "NON_PERSISTENT", "1"),
				listener, null, 100);
		rec.start();
		assertTrue(attached.isEmpty());
		bound.add("late.q");
		for (int i = 0; i < 50 && attached.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(Arrays.asList(listener), attached);
		rec.close();
	}

	/** The naming provider: the connection factory, and the queues bound. */
	public static class Provider implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return proxy(Context.class, new InvocationHandler() {
				public Object invoke(Object self, Method method, Object[] args) throws Throwable {
					if (method.getName().equals("lookup") && "ConnectionFactory".equals(args[0]))
						return proxy(QueueConnectionFactory.class, jms);
					if (method.getName().equals("lookup") && !bound.contains(args[0]))
						throw new NameNotFoundException(String.valueOf(args[0]));
					return method.getName().equals("lookup") ? proxy(Queue.class, jms) : object(self, method, args);
				}
			});
		}
	}

	/** Connections, sessions and receivers: each receiver records the message listener set on it. */
	static final InvocationHandler jms = new InvocationHandler() {
		public Object invoke(Object self, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("createQueueConnection"))
				return proxy(QueueConnection.class, this);
			if (method.getName().equals("createQueueSession"))
				return proxy(QueueSession.class, this);
			if (method.getName().equals("createReceiver"))
				return proxy(QueueReceiver.class, this);
			if (method.getName().equals("setMessageListener"))
				attached.add((MessageListener) args[0]);
			return object(self, method, args);
		}
	};

	static Object object(Object self, Method method, Object[] args) {
		if (method.getName().equals("toString"))
			return method.getDeclaringClass().getSimpleName();
		if (method.getName().equals("hashCode"))
			return System.identityHashCode(self);
		return method.getName().equals("equals") ? Boolean.valueOf(self == args[0]) : null;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(RecListenerTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
