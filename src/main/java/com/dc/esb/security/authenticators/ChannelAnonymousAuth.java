/*
 * Authenticates a channel that is configured for anonymous mode, using the security settings
 * looked up by the principal's name. The configured auth type must be "anonymous", the principal
 * must be a ChannelAnonymousPrincipal, and encryption must be enabled. The verdict is stored in
 * the given subject as a Result, with an empty code on success, and that same subject is returned.
 * getAuthResponse serializes a clone of the subject for the client.
 */
package com.dc.esb.security.authenticators;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.Result;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.principals.ChannelAnonymousPrincipal;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;

/**************************************************************************************************
 * 匿名用户密码认证类
 **************************************************************************************************/

public class ChannelAnonymousAuth implements IAuthenticator {
    static MyLog log = MyLogHelper.getFactory().getLog(ChannelAnonymousAuth.class);

    /**
     * 认证
     * 
     * @param subject
     * @return EsbSubject
     */
    @Override
    public EsbSubject authenticate(EsbSubject subject) {

        // This is the caller's own subject, not a copy, so setResult changes the object the caller
        // holds.
        EsbSubject result = subject;
        Result response = new Result();
        // 获得渠道配置信息
        UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(
                subject.getPrincipal().getName());
        String channelType = channelbean.getAuthType();
        boolean encrypt = channelbean.getEncrypt();
        // The checks run in order and the first failure returns. Every rejection uses the same
        // code and differs only in its message.
        if (!channelType.equals("anonymous")) {// 不是匿名模式
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：此渠道不是匿名模式");
            result.setResult(response);

            return result;
        }
        if (!(subject.getPrincipal() instanceof ChannelAnonymousPrincipal)) {
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：此渠道用户凭证不正确");
            result.setResult(response);

            return result;
        }

        // The first condition is already known to be true at this point, so only the encrypt flag
        // decides. A channel with encryption off is rejected.
        if (channelType.equals("anonymous") && !encrypt) {// 此渠道采用的是匿名非安全传输模式
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：匿名非安全传输模式不需认证");
            result.setResult(response);

            return result;
        }

        response.setCode("");
        response.setMessage("用户通过认证");
        result.setResult(response);

        return result;
    }

    /**
     * 向客户端发送认证结果和会话信息。
     * 
     * @param subject
     * @return
     */
    @Override
    public byte[] getAuthResponse(EsbSubject subject) {
        byte[] result = null;
        // Serializes a clone, so the bytes sent back reflect the subject as it was at this call.
        EsbSubject response = subject.clone();

        result = ObjectHelper.objectToByteArray(response);

        return result;
    }

}
