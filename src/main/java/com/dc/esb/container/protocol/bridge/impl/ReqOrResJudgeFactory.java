/*
 * Builds one shared request/response judge for the bridge when the class loads. The configuration
 * key com.dc.protocol.bridge.judge.implclass may name an implementation class, which is loaded
 * through this class's loader and created with its no-argument constructor. When the key is
 * absent, or loading or instantiation throws one of the caught exceptions, DefaultJudgeImpl is
 * used instead. Callers reach the result through getInstance().getJudge().
 */
package com.dc.esb.container.protocol.bridge.impl;

import com.dc.esb.container.protocol.bridge.interfaces.IMessageReqOrResJudge;
import com.renribex.impls.esb.ESBConfig;

public class ReqOrResJudgeFactory {
    /**
     * Created eagerly during class initialization, so the configuration is read only once per
     * class loader.
     */
    private static ReqOrResJudgeFactory instance = new ReqOrResJudgeFactory();

    private IMessageReqOrResJudge judge;

    private ReqOrResJudgeFactory() {
        IMessageReqOrResJudge impl = null;
        String implClass = ESBConfig.getConfig().getProperty("com.dc.protocol.bridge.judge.implclass");
        if(implClass == null) {
            judge = new DefaultJudgeImpl();
        } else {
            try {
                Class clas = getClass().getClassLoader().loadClass(implClass);
                // Only the three caught exceptions fall back to the default. A loaded class that
                // does not implement IMessageReqOrResJudge makes this cast throw out of class
                // initialization.
                impl = (IMessageReqOrResJudge)clas.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Also reached when the key was absent; impl is still null then, so the default judge is
        // simply assigned again.
        if(impl == null) {
            judge = new DefaultJudgeImpl();
        } else {
            judge = impl;
        }
    }

    public static ReqOrResJudgeFactory getInstance() {
        return instance;
    }

    public IMessageReqOrResJudge getJudge() {
        return judge;
    }
}
