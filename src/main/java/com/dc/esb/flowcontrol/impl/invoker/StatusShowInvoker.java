/*
 * Answers a token status query from the shared token container and returns the capacity figures as
 * properties. The request's STATUSSHOWTYPE value picks the mode. ALL adds up the maximum and used
 * counts of every token list in every dimension. Any other value is taken as a dimension name, and
 * one list of that dimension is reported: the list for the request's KEYWORD, or the list kept
 * under ALL if there is none. Both branches set TOTAL and USEDSIZE, and MESSAGE is always set to
 * success.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionalTokenList;
import com.dc.esb.flowcontrol.impl.MultiDimensionalTokenContainer;
import com.dc.esb.flowcontrol.impl.TokenDimension;
import com.dc.esb.flowcontrol.impl.TokenServerContainerFactory;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public class StatusShowInvoker implements ITokenDispatchInvoker {
    private static MyLog log = MyLogHelper.getFactory().getLog(StatusShowInvoker.class);
    @Override
    public Properties invoke(Properties properties) {
        if (log.isDebugEnabled()) {
            log.debug("StatusShowInvoker request properties: " + properties);
        }
        // The container comes from the factory's shared instance, so the figures reflect the state
        // other invokers leave behind; no lock is taken while reading or summing.
        MultiDimensionalTokenContainer container = TokenServerContainerFactory.getInstance().getTokenServerContainer();
        Map<String, TokenDimension> allToken = container.getTokenManager().getAllTokens();
        Properties prop = new Properties();
        long totalSize;
        long usedSize;
        String statusShowType = properties.getProperty(TokenKeywords.STATUSSHOWTYPE);
        // The comparison is made on the constant, so a missing STATUSSHOWTYPE, which is null, goes
        // to the single-dimension branch instead of throwing here.
        if (TokenKeywords.ALL.equals(statusShowType)) {
            totalSize = 0;
            usedSize = 0;
            Collection<TokenDimension> dimensions = allToken.values();
            for ( TokenDimension tokenDimension : dimensions ) {
                Map<String, DimensionalTokenList> tokenListMap = tokenDimension.getAllTokenDimension();
                // A dimension with no token list map, or with a null value collection, is skipped
                // and adds nothing to either sum.
                if (tokenListMap != null) {
                    Collection<DimensionalTokenList> tokenList = tokenListMap.values();
                    if (tokenList != null) {
                        for ( DimensionalTokenList tokens : tokenList ) {
                            // For example, two lists with maxima 100 and 50 and used counts 30 and
                            // 5 give TOTAL 150 and USEDSIZE 35; both sums are kept as long.
                            totalSize += tokens.getMaxNum();
                            usedSize += tokens.getUsedTokenCount();
                        }
                    }
                }
            }
            prop.setProperty(TokenKeywords.TOTAL, String.valueOf(totalSize));
            prop.setProperty(TokenKeywords.USEDSIZE, String.valueOf(usedSize));
        } else {
            TokenDimension dimension = allToken.get(statusShowType);
            String keyWords = properties.getProperty(TokenKeywords.KEYWORD);
            DimensionalTokenList dimensionList = dimension.getTokenList(keyWords);
            // If no list is registered for the keyword, the list stored under the ALL keyword is
            // used, so a keyword without its own limit reports the dimension-wide one.
            if (dimensionList == null) {
                dimensionList = dimension.getTokenList(TokenKeywords.ALL);
            }
            totalSize = 0;
            usedSize = 0;
            // If neither lookup finds a list, both figures stay 0 and the reply still reports
            // success.
            if (dimensionList != null) {
                totalSize = dimensionList.getMaxNum();
                usedSize = dimensionList.getUsedTokenCount();
            }
            prop.setProperty(TokenKeywords.TOTAL, String.valueOf(totalSize));
            prop.setProperty(TokenKeywords.USEDSIZE, String.valueOf(usedSize));
        }
        prop.setProperty(TokenKeywords.MESSAGE, TokenKeywords.SUCCESS);
        if (log.isDebugEnabled()) {
            log.debug("StatusShowInvoker response properties: " + prop);
        }
        return prop;
    }
}
