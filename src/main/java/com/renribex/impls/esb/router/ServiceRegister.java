/*
 * Resolves the address to send to for a service entry. Requests use the entry's configured
 * address. Replies use the physical address that LoopChannelTable holds for the entry's name and
 * the caller's location.
 */
package com.renribex.impls.esb.router;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.router.IServiceConfig;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ServiceRegister {
    /**
     * 根据路由配置中返回回复通道地址，添加根据物理节点进行考量
     * */
    public static IAddress findAddress(IServiceConfig sc, String location, boolean isReply) throws UnknowServiceException, IOException,
            SAXException, ParserConfigurationException {

        IAddress address = null;
        address = getAddress(location, sc, isReply);

        return address;
    }

    public static IAddress findAddress(String serviceName, String location) throws UnknowServiceException, IOException,
            SAXException, ParserConfigurationException {
        IAddress address = null;
        // The entry is chosen round robin and treated as a request, so location does not affect
        // the result.
        IServiceConfig sc = ServiceManagerInTurn.getInstance().getNextServiceConf(serviceName);
        address = getAddress(location,sc, false);

        return address;
    
    }

    private static IAddress getAddress(String location, IServiceConfig sc, boolean isReply) throws IOException, SAXException, ParserConfigurationException,
            UnknowServiceException {
        IAddress address = sc.getAddress();
        if (isReply) {
            IAddress physicalAddress = LoopChannelTable.getAddress(sc.getName(), location);
            if (physicalAddress == null) {
                // A reply with no mapped address fails here with a ParserConfigurationException
                // naming the channel and location, instead of falling back to the configured
                // address.
                throw new ParserConfigurationException("Can not found physical address of [channel:" + sc.getName()
                        + ",loop : " + location + "].");
            } else {
                address = physicalAddress;
            }
        }
        return address;
    }
}
