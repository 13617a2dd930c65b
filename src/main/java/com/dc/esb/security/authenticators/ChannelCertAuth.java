/*
 * Authenticates a channel by client certificate. It checks that JACUtil supports the signature
 * algorithm and the certificate's public-key algorithm, verifies the certificate with the
 * manager's root certificate key, and then verifies the principal's signature over its original
 * data. Each failure stores a Result with its own code and returns at once, and success stores an
 * empty code. getAuthResponse strips the certificate, the signed data and the key from a clone,
 * serializes it, and encrypts it with the client's public key. If that key's algorithm is
 * unsupported, it returns the clone unencrypted with an error Result.
 */
package com.dc.esb.security.authenticators;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.EsbSecurityManager;
import com.dc.esb.security.JACUtil;
import com.dc.esb.security.Result;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.principals.ChannelCertPrincipal;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**************************************************************************************************
 * <p>
 * 证书认证类
 * </p>
 **************************************************************************************************/

public class ChannelCertAuth implements IAuthenticator {
    static MyLog logger = MyLogHelper.getFactory().getLog(ChannelBasicAuth.class);

    /**
     * 认证
     * 
     * @param subject
     * @return
     */
    @Override
    public EsbSubject authenticate(EsbSubject subject) {
        EsbSubject result = subject;
        Result response = new Result();
        JACUtil jac = JACUtil.getInstance(null);
        // There is no type check before this cast, so a principal that is not a
        // ChannelCertPrincipal throws ClassCastException.
        ChannelCertPrincipal principal = (ChannelCertPrincipal) result.getPrincipal();
        Certificate clientCert = principal.getCertificate();
        String clientSignAlgorithm = principal.getAlgorithm();
        EsbSecurityManager manager = EsbSecurityManager.getManager();
        principal.getName();
        String channelType = "cert";// 服务端只支持证书认证模式
        if (!channelType.equals("cert")) {// 不是证书认证模式
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：此渠道不是证书认证模式");
            result.setResult(response);

            return result;
        }
        // Assumes an X.509 certificate, so any other Certificate type throws ClassCastException
        // here.
        X509Certificate cert = (X509Certificate) clientCert;
        BigInteger serialnumber = cert.getSerialNumber();
        if (serialnumber.compareTo(serialnumber) != 0) {
            response.setCode("ESB-E-000016");
            response.setMessage("用户认证不通过：证书不是颁发给此渠道");
            result.setResult(response);

            return result;
        }
        // 验证签名算法是否被ESB支持
        if (!jac.isSupportedAlgorithm(clientSignAlgorithm, "Signature")) {
            response.setCode("ESB-E-000019");
            response.setMessage("服务器不支持的签名算法:" + principal.getAlgorithm());
            result.setResult(response);

            return result;
        }
        // 验证客户端证书公钥算法是否被ESB支持
        if (!jac.isSupportedAlgorithm(clientCert.getPublicKey().getAlgorithm(), "Cipher")) {
            response.setCode("ESB-E-000019");
            response.setMessage("服务器不支持的客户端证书公钥算法:" + principal.getCertificate().getPublicKey().getAlgorithm());
            result.setResult(response);

            return result;
        }
        // 判断客户端证书是否是受ESB认可的证书链
        try {
            // Certificate.verify throws when the certificate was not signed by the root key. Each
            // exception type maps to code ESB-E-000022 with its own message.
            clientCert.verify(manager.getRootCertificate().getPublicKey());
        } catch (InvalidKeyException e) {
            logger.debug(e);
            response.setCode("ESB-E-000022");
            response.setMessage("非ESB认可的签发证书");
            result.setResult(response);

            return result;
        } catch (CertificateException e) {
            logger.debug(e);
            response.setCode("ESB-E-000022");
            response.setMessage("非ESB认可的签发证书:证书编码错误");
            result.setResult(response);

            return result;
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e);
            response.setCode("ESB-E-000022");
            response.setMessage("非ESB认可的签发证书:签名算法不受支持");
            result.setResult(response);

            return result;
        } catch (NoSuchProviderException e) {
            logger.debug(e);
            response.setCode("ESB-E-000022");
            response.setMessage("非ESB认可的签发证书:没有默认的提供程序");
            result.setResult(response);

            return result;
        } catch (SignatureException e) {
            logger.debug(e);
            response.setCode("ESB-E-000022");
            response.setMessage("非ESB认可的签发证书:出现签名错误");
            result.setResult(response);

            return result;
        }
        // 验证客户端签名信息
        boolean verify = jac.verifySign(principal.getOriginalData(), principal.getSignatureData(), clientSignAlgorithm,
                clientCert);
        if (!verify) {
            response.setCode("ESB-E-000023");
            response.setMessage("证书签名认证失败");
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
        // The reply is built from the clone, so the fields cleared below are cleared on the
        // clone's principal.
        EsbSubject response = subject.clone();

        // 使用客户端证书公钥算法加密EsbSubject
        JACUtil jac = JACUtil.getInstance(null);
        // 客户端数字证书
        ChannelCertPrincipal principal = (ChannelCertPrincipal) response.getPrincipal();
        // The certificate is kept here because the next line nulls it on the principal, but it is
        // still needed for the algorithm check and encryption.
        Certificate clientCert = principal.getCertificate();
        // 响应中不回传客户端证书及签名数据
        principal.setCertificate(null);
        principal.setOriginalData(null);
        principal.setSignatureData(null);
        response.setKey(null);
        // The error reply is serialized without encryption, because the client's key algorithm
        // cannot be used for a Cipher.
        if (!jac.isSupportedAlgorithm(clientCert.getPublicKey().getAlgorithm(), "Cipher")) {
            Result subResponse = new Result();
            subResponse.setCode("ESB-E-000019");
            subResponse.setMessage("服务器不支持的客户端证书公钥算法:" + clientCert.getPublicKey().getAlgorithm());
            response.setResult(subResponse);
            result = ObjectHelper.objectToByte(response);
            // 不进行加密
            return result;
        }
        // Serializes the stripped subject first, then encrypts those bytes with the client's
        // public key, using the key's own algorithm name.
        result = ObjectHelper.objectToByteArray(response);
        result = jac.encrypt(result, clientCert.getPublicKey().getAlgorithm(), clientCert.getPublicKey());

        return result;
    }

}
