/*
 * Hands out a single MultiDimensionalTokenContainer wrapping a new TokenManager, created lazily on
 * the first call to getTokenServerContainer and held by an eagerly built factory singleton.
 */
package com.dc.esb.flowcontrol.impl;

public class TokenServerContainerFactory {
    private static TokenServerContainerFactory factory = new TokenServerContainerFactory();
    private MultiDimensionalTokenContainer container;

    public static TokenServerContainerFactory getInstance(){
        return factory;
    }

    public MultiDimensionalTokenContainer getTokenServerContainer() {
        // The null check is repeated under the class lock, so concurrent first callers share one
        // container and one TokenManager.
        if (container==null){
            synchronized (TokenServerContainerFactory.class){
                if (container==null){
                    container=new MultiDimensionalTokenContainer(new TokenManager());
                }
            }
        }
        return container;
    }
}
