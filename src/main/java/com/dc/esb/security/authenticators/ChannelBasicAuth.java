/*
 * Authenticates a channel with a password, using the security settings looked up by the
 * principal's name. The configured auth type must be "basic", the principal must be a
 * ChannelBasicPrincipal, and the principal's password digest must equal the configured password
 * string. The verdict is stored in the given subject as a Result and that same subject is
 * returned. getAuthResponse serializes a clone of the subject.
 */
package com.dc.esb.security.authenticators;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.Result;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.principals.ChannelBasicPrincipal;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;

/**************************************************************************************************
 * <p>
 * 基本用户密码认证类
 * </p>
 **************************************************************************************************/

public class ChannelBasicAuth implements IAuthenticator {
    static MyLog log = MyLogHelper.getFactory().getLog(ChannelBasicAuth.class);

    /**
     * 认证
     * 
     * @param subject
     * @return
     */
    @Override
    public EsbSubject authenticate(EsbSubject subject) {

        // This is the caller's subject itself, so the Result set on it is visible to the caller.
        EsbSubject result = subject;
        Result response = new Result();
        // 获得渠道配置信息
        UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(
                subject.getPrincipal().getName());
        String channelType = channelbean.getAuthType();
        String password = channelbean.getPassword();
        if (!channelType.equals("basic")) {// 不是密码认证模式
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：此渠道不是密码认证模式");
            result.setResult(response);

            return result;
        }
        // This check comes before the cast below, so a principal of another type gets an error
        // Result instead of a ClassCastException.
        if (!(subject.getPrincipal() instanceof ChannelBasicPrincipal)) {
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：此渠道用户凭证不正确");
            result.setResult(response);

            return result;
        }
        ChannelBasicPrincipal principal = (ChannelBasicPrincipal) result.getPrincipal();
        // An exact string comparison between the principal's digest and the stored password value.
        // A null digest throws NullPointerException here.
        if (principal.getPasswordDigest().equals(password)) {
            response.setCode("");
            response.setMessage("用户通过认证");
            result.setResult(response);

            return result;
        } else {
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：密码错误");
            result.setResult(response);

            return result;
        }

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
        // Serializes a copy of the subject, which carries the Result set by authenticate.
        EsbSubject response = subject.clone();

        result = ObjectHelper.objectToByteArray(response);

        return result;
    }

}
