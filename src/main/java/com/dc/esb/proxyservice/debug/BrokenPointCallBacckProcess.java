/*
 * Rebuilds a paused service call from the debugger's callback data and sends it back into the
 * frame broker. The context bytes are deserialized as a list of stack strings, using a stream that
 * accepts only the class names isStackClass approves. The list becomes the stack of a new context,
 * whose top is then popped. The bytes of the service data object are decoded, and both are wrapped
 * in a message at the stack index stored in the context. Failures are printed, not thrown.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.ContainerExchangeMessage;
import com.dc.esb.container.proxyservice.broker.BrokerException;
import com.dc.esb.container.proxyservice.broker.FrameBroker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.List;

public class BrokenPointCallBacckProcess {
    private static final MyLog log = MyLogHelper.getFactory().getLog(FrameBroker.class);

    public static void process(byte[] context, byte[] sdo){
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(context);
            // Class resolution is checked by name before any class is loaded, so a stream naming
            // any other class fails with InvalidClassException.
            ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!isStackClass(name)) {
                        throw new InvalidClassException(name, "Unexpected class in debug stack data");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in debug stack data");
                }
            };

            ois.close();
            bais.close();
            List<String> stacks = (List<String>)ois.readObject();
            ITransferableContext newContext = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
            newContext.setStack(stacks);
            newContext.setPushed(true);
            newContext.popStack();
            IServiceDataObject data = ByteHelper.getSDOFromByte(sdo);

            // When no Proxy_stackIndex value is present, the index defaults to 0; a non-numeric
            // value throws NumberFormatException, which the outer catch prints.
            String stackIndex = newContext.getDelocalizedValue("Proxy_stackIndex");
            stackIndex = stackIndex ==null?"0":stackIndex;
            int currentIndex = Integer.valueOf(stackIndex);

            ContainerExchangeMessage msg = new ContainerExchangeMessage(currentIndex, newContext, data);
            try {
                FrameBroker.requestFrame(msg);
            } catch (BrokerException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true for String, Object[] and String[], and for java.util classes that implement
     * Collection. For example, java.util.ArrayList passes, but java.util.HashMap fails because it
     * is not a Collection.
     */
    private static boolean isStackClass(String name) {
        if ("java.lang.String".equals(name) || "[Ljava.lang.Object;".equals(name) || "[Ljava.lang.String;".equals(name)) {
            return true;
        }
        if (!name.startsWith("java.util.")) {
            return false;
        }
        try {
            // Passing false for initialize means the class's static initializers do not run during
            // this check.
            Class<?> c = Class.forName(name, false, BrokenPointCallBacckProcess.class.getClassLoader());
            return Collection.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
