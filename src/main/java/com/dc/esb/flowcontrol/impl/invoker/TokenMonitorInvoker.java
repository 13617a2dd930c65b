/*
 * Gathers token list snapshots on the admin server and passes them on as an admin message. The
 * request body is unpacked into composite data. A type field of "1" gathers every token list of
 * every dimension; any other value selects one list by the DIMENSION and KEYWORD fields.
 * TokenPackUtil packs the lists with the action "add", and the manager component receives them
 * with headers that route them to the admin service as a token result. A node that is not the
 * admin server does nothing, and the method returns null in every case.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionalTokenList;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenDimension;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenPackUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TokenMonitorInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(TokenMonitorInvoker.class);

    public byte[] invoke(byte[] body) throws AdminServiceException {
        // Only the admin server acts; every other node skips the unpacking, the lookup and the
        // send.
        if (TokenServerConfig.getConfig().isAdminServer()) {

            NewConvertUtil util = new NewConvertUtil();
            CompositeData cd = util.unpack(body);


            // The request must carry a "type" field. "1" selects all lists, and any other value
            // selects a single lookup.
            String type = cd.getField("type").strValue();

            MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
            Map<String, TokenDimension> allToken = container.getTokenManager().getAllTokens();
            byte[] rs = new byte[0];
            List<DimensionalTokenList> allList = new LinkedList<DimensionalTokenList>();
            if ("1".equals(type)) {
                Collection<TokenDimension> dimensions = allToken.values();
                for (TokenDimension tokenDimension : dimensions) {
                    Map<String, DimensionalTokenList> tokenListMap = tokenDimension.getAllTokenDimension();
                    if (tokenListMap != null) {
                        Collection<DimensionalTokenList> tokenList = tokenListMap.values();
                        if (tokenList != null) {
                            // Every list of every dimension is appended in the order the maps
                            // iterate; a dimension with no list map is skipped.
                            allList.addAll(tokenList);
                        }
                    }
                }
            } else {
                Field channel = cd.getField(TokenKeywords.DIMENSION);
                Field service = cd.getField(TokenKeywords.KEYWORD);
                String dimension = null;
                String keywords = null;

                // A keyword is read whether or not a dimension is given. Without a KEYWORD field,
                // keywords stays null.
                if (channel != null) {
                    dimension = channel.strValue();
                    if (service != null) {
                        keywords = service.strValue();
                    }
                } else if (service != null) {
                    keywords = service.strValue();
                }

                // The named dimension has to exist in the token map for this lookup, and the list
                // it returns is the only entry sent.
                DimensionalTokenList tokenList = allToken.get(dimension).getTokenList(keywords);
                allList.add(tokenList);
            }
            // Packing uses the action "add" in both branches, and the empty initial value of rs is
            // always replaced here.
            rs = new TokenPackUtil().pack(allList, "add");

            Properties header = new Properties();
            // These three headers mark the bytes as an admin message, address them to adminSrv and
            // name TOKEN_RESULT_INVOKER as its sub-type.
            header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
            header.setProperty("MXSD_DISTINCT_TO", "adminSrv");
            header.setProperty("MXSD_ADMIN_SUB_TYPE", "TOKEN_RESULT_INVOKER");
            IManageComponent manager = ManagerFactory.getManager();
            manager.process(rs, header);
        }
        return null;
    }
}
