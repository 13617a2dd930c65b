/*
 * Wraps the Java security APIs behind a lazily created singleton that handles provider
 * registration, algorithm lookup, symmetric key generation, encryption and decryption, digests and
 * signatures. Checked security exceptions are logged and turned into a null or false result
 * instead of being thrown. encrypt puts the cipher's initialisation vector in front of the
 * ciphertext, and decrypt expects that layout for any mode other than ECB or NONE, so both must be
 * given the same full algorithm string. createEncryptArray and createDecryptObject apply encrypt
 * and decrypt to each element with the session's algorithm and key, and use ObjectHelper to turn
 * objects into bytes and back.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;


/**
 * 安全工具类，负责与安全有关的所有操作
 */
public class JACUtil {
	/**
	 * Set on the first getInstance call and returned by every later call, whatever providerName
	 * those calls pass.
	 */
	private static JACUtil instance = null ;
	static MyLog logger = MyLogHelper.getFactory().getLog(JACUtil.class);
	
	/**
	 * providerName is used only while instance is still null. The named class is loaded by
	 * reflection, so it needs a public no-argument constructor. Load failures are only logged, and
	 * the singleton is still created with the providers that are already installed.
	 */
	public static JACUtil getInstance(String providerName) {
		if(instance == null) {
			if(providerName != null ) {
				try {
					Provider provider = (Provider)Class.forName(providerName).newInstance() ;
					// Position 1 makes this the most preferred provider, so later getInstance
					// lookups that name no provider pick it first for any algorithm it offers.
					Security.insertProviderAt(provider, 1) ;
				} catch (InstantiationException e) {
					logger.error(e);
				} catch (IllegalAccessException e) {
					logger.error(e);
				} catch (ClassNotFoundException e) {
					logger.error(e);
				}
			}
			instance = new JACUtil() ;
		}
		return instance ;
	}
	
	private JACUtil(){
		
	}
	
	/**
	 * 判断是否为已安装的安全提供者支持的算法，根据算法格式将algorithm中最前面的算法提取出来进行匹配
	 * 
	 * @param algorithm 完整算法，格式：算法 或者 算法/工作模式/填充模式
	 * */
	public boolean isSupportedAlgorithm(String algorithm) {
		boolean result = false ;
		
		if(algorithm == null || "".equals(algorithm)) {
			return result ;
		}
		
		// 提取算法名称部分
		algorithm = algorithm.split("/")[0] ;

	    // Scans the services of every installed provider, of any service type, and stops at the
	    // first match. The comparison is exact and case-sensitive against each service's standard
	    // name, so "aes" does not match "AES" and aliases are not checked. For example,
	    // "AES/CBC/PKCS5Padding" is matched as "AES".
	    for(Provider p : Security.getProviders() ) {
	    	for(Provider.Service s:p.getServices()) {
			    if(algorithm.equals(s.getAlgorithm()) ) {
			    	result= true ;
			    	break ;
			    }
	    	}
			if(result == true) {
				break ;
			}
		}
		
		return result ;
	}
	
	/**
	 * 判断是否为指定类型下已安装的安全提供者支持的算法，根据算法格式提取algorithm中最前面的算法
	 * 
	 * @param algorithm 传入的算法名称
	 * @param type  Cipher|MessageDigest|KeyFactory|AlgorithmParameterGenerator|Signature|KeyPairGenerator|AlgorithmParameters|KeyStore|SecretKeyFactory
	 * */
	public boolean isSupportedAlgorithm(String algorithm, String type) {
		boolean result = false ;
		
		if(algorithm == null || "".equals(algorithm)) {
			return result ;
		}
		
		// 提取算法名称部分
		algorithm = algorithm.split("/")[0] ;

	    // Only names registered for the given service type are searched. An unknown type gives an
	    // empty set, so the result stays false.
	    Set<String> algorithms = Security.getAlgorithms(type) ;
	    for(String name : algorithms){
	    	if(algorithm.equals(name)) {
	    		result = true ;
	    		break ;
	    	}
	    }
		return result ;
	}
	
    /**
     * 产生对称加密的密钥，必须保证算法是jre中支持的，否则返回null
     * 
     * @param fullAlgorithm 完整算法，格式：算法 或者 算法/工作模式/填充模式
     * @param keysize 密钥长度
     * 
     * @return 密钥值 ，如果发生异常则返回null
     */
    public Key generateSymmeticKey(String fullAlgorithm, int keysize) {
    	// KeyGenerator accepts only the bare algorithm name, so mode and padding are dropped
    	// first. For example, ("DESede/CBC/PKCS5Padding", 168) builds a DESede generator with a
    	// 168-bit key size.
    	Key result = null ;
    	
    	if(fullAlgorithm == null || "".equals(fullAlgorithm)) {
    		return result ;
    	}
    	
    	// 根据"/"分隔fullAlgorithm字符串，取出算法名称
    	fullAlgorithm = fullAlgorithm.split("/")[0] ;
    	
    	try {
    		KeyGenerator kg = KeyGenerator.getInstance(fullAlgorithm);
		    // keysize must be valid for the algorithm, such as 128, 192 or 256 for AES. An invalid
		    // size throws a runtime exception, which the NoSuchAlgorithmException handler does not
		    // catch.
		    kg.init(keysize);
		    result = kg.generateKey( ) ;
    	}catch(NoSuchAlgorithmException e) {
    		logger.error("密钥产生错误，不支持的加密算法! algorithm:" + fullAlgorithm);
    	}

    	return result ;
   }
	
    /**
     * 加密数据,必须保证算法是jre中支持的，否则返回null
     * 
     * @param data  明文数据
     * @param fullAlgorithm 完整算法 ,格式：算法 或者 算法/工作模式/填充模式
     * @param key
     * 
     * @return 密文
     * */
    public byte[] encrypt(byte[] data, String fullAlgorithm, Key key)
   {
        byte[] result = null ;
        
        if(fullAlgorithm == null || "".equals(fullAlgorithm)) {
    		return result ;
    	}
       
    	// The full string is passed to Cipher so that its mode and padding apply. A bare name
    	// leaves mode and padding to the provider's defaults.
    	try
        {
    		//创建密码器，按完整算法（含工作模式和填充模式）
            Cipher cp = Cipher.getInstance(fullAlgorithm);

            // 加密模式
            cp.init(Cipher.ENCRYPT_MODE, key);

            // init is given no parameters, so for a mode that needs an IV the provider makes one,
            // and it is read back below with getIV.
            result=cp.doFinal(data);
            
            // 工作模式使用初始向量时（如CBC），将初始向量置于密文之前，供解密使用
            byte[] iv = cp.getIV();
            // For ECB, getIV returns null and only the ciphertext is returned. For
            // "AES/CBC/PKCS5Padding", 20 bytes of plaintext become 32 bytes of ciphertext, which
            // follow a 16-byte IV, giving 48 bytes in total.
            if(iv != null) {
            	byte[] ivAndCipher = new byte[iv.length + result.length];
            	System.arraycopy(iv, 0, ivAndCipher, 0, iv.length);
            	System.arraycopy(result, 0, ivAndCipher, iv.length, result.length);
            	result = ivAndCipher;
            }
        }catch(NoSuchAlgorithmException e) {
    		logger.error("加密错误，不支持的加密算法! algorithm:" + fullAlgorithm);
    	} catch (NoSuchPaddingException e) {
    		logger.error("加密错误，不支持的加密算法填充方式! algorithm:" + fullAlgorithm);
		} catch (InvalidKeyException e) {
			// The key may be null here, so only its algorithm name is logged and key material
			// never is.
			logger.error("加密错误，密钥无效! key:" + (key == null ? "null" : key.getAlgorithm()));
			logger.error(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			logger.error(e);
		} catch (BadPaddingException e) {
			logger.error(e);
		}
        return result;
    }

    /**
     * 解密数据,必须保证算法是jre中支持的，否则返回null
     * 
     * @param cipherData 密文数据
     * @param fullAlgorithm 格式：算法 或者 算法/工作模式/填充模式
     * @param key  密钥
     * 
     * @return 明文
     * */
    public byte[] decrypt(byte[] cipherData, String fullAlgorithm, Key key)
   {
        byte[] result = null ;
       
        if(fullAlgorithm == null || "".equals(fullAlgorithm)) {
    		return result ;
    	}
        
    	// 根据"/"分隔fullAlgorithm字符串，取出工作模式
    	String[] parts = fullAlgorithm.split("/") ;

        try {
        	//创建密码器，按完整算法（含工作模式和填充模式）
            Cipher cp = Cipher.getInstance(fullAlgorithm);

            // This mirrors encrypt's IV prefix. When the mode is named and is neither ECB nor
            // NONE, the first getBlockSize() bytes are taken as the IV. For "AES/CBC/PKCS5Padding"
            // the block size is 16, so bytes 0 to 15 are the IV. A bare "AES" has a single part
            // and takes the else branch.
            if(parts.length > 1 && !"ECB".equalsIgnoreCase(parts[1]) && !"NONE".equalsIgnoreCase(parts[1])) {
            	// 解密模式，密文之前为加密时的初始向量
            	int ivLength = cp.getBlockSize();
            	cp.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherData, 0, ivLength));
            	// The offset and length leave the IV prefix out, so only the ciphertext after it
            	// is decrypted. For the 48-byte AES example that is 32 bytes from offset 16.
            	result=cp.doFinal(cipherData, ivLength, cipherData.length - ivLength);
            } else {
            	// 解密模式
            	cp.init(Cipher.DECRYPT_MODE, key);
            	// Without an IV prefix the whole array is ciphertext.
            	result=cp.doFinal(cipherData);
            }
        }catch(NoSuchAlgorithmException e) {
    		logger.error("解密错误，不支持的加密算法! algorithm:" + fullAlgorithm);
    	} catch (NoSuchPaddingException e) {
    		logger.error("解密错误，不支持的加密算法填充方式! algorithm:" + fullAlgorithm);
		} catch (InvalidKeyException e) {
			logger.error("解密错误，密钥无效! key:" + (key == null ? "null" : key.getAlgorithm()));
			logger.error(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			logger.error("解密错误，初始向量无效! algorithm:" + fullAlgorithm);
		} catch (IllegalBlockSizeException e) {
			logger.error(e);
		} catch (BadPaddingException e) {
			logger.error(e);
		} 
        
        return result;
    }
    
    /**
     * 生成摘要,必须保证算法是jre中支持的，否则返回null
     * 
     * @param data 基础数据
     * @param digestName 摘要算法
     * 
     * @return 完整摘要数据
     * */
    public byte[] digest(byte[] data,String digestName){
    	
    	byte[] result = null ;
    	
        if(digestName == null || "".equals(digestName)) {
    		return result ;
    	}
        
    	// 根据"/"分隔digestName字符串，取出算法名称
        digestName = digestName.split("/")[0] ;
        
    	try
        {
            MessageDigest md = MessageDigest.getInstance(digestName);

            result = md.digest(data);
    	}catch(NoSuchAlgorithmException e) {
    		logger.error("摘要错误，不支持的摘要算法! algorithm:" + digestName);
    	} 
    	
    	return result ;
    }
    
    /**
     * 生成摘要,返回摘要的BASE64的编码字符串,必须保证算法是jre中支持的，否则返回null
     * 
     * @param data  基础数据
     * @param digestName  摘要算法
     * 
     * @return 经过数据的base64摘要字符串
     * */
    public String base64Digest(byte[] data,String digestName){
   	
    	String result = null;
    	byte[] temp = null;
    	
   		temp = digest(data, digestName);
   		
        // A null from digest, meaning an empty or unsupported name, passes through as null.
        // Otherwise the bytes are encoded with the standard padded Base64 alphabet, so a 32-byte
        // SHA-256 digest becomes 44 characters.
        if(temp != null){
        	result = java.util.Base64.getEncoder().encodeToString(temp);
        }
   		return result; 
   }
    
    /**
     * 产生数字签名,必须保证算法是jre中支持的，否则返回null
     * 
     * @param data 基础数据
     * @param algorithm  数据签名算法
     * @param key  私钥
     * 
     * @return 数字签名数据
     * */
    public byte[] sign(byte[] data,String algorithm,PrivateKey key){
    	
        byte[] result = null;
        
       // Only null is rejected here. Any other name, such as "SHA256withRSA", goes to
       // Signature.getInstance, and the private key must be of the matching type, such as RSA.
       if(algorithm == null) {
   			return result;
       }
       
       // The Signature API needs initSign, then update, then sign, in that order. Calling sign
       // without init throws SignatureException, which is logged and leaves the result null.
       try{
            Signature sign = java.security.Signature.getInstance(algorithm);
            sign.initSign(key);
            sign.update(data);

            result = sign.sign();
        }catch(NoSuchAlgorithmException e) {
    		logger.error("签名错误，不支持的签名算法! algorithm:" + algorithm);
    	} catch (InvalidKeyException e) {
			logger.error("签名错误，密钥无效! key:" + (key == null ? "null" : key.getAlgorithm()));
			logger.error(e.getMessage());
		} catch (SignatureException e) {
			logger.error(e);
		}
    	 
        return result;
    }
    
    /**
     * 验证数字签名,必须保证算法是jre中支持的，否则返回false
     * 
     * @param data 基础数据
     * @param digestSign  数据签名
     * @param algorithm  数据签名算法
     * @param cert  证书
     * 
     * @return 验证签名结果
     * */
    public boolean verifySign(byte[] data,byte[] digestSign,String algorithm,Certificate cert){
    	boolean result = false ;
    	
    	if(algorithm == null) {
   			return result;
        }
        
    	// initVerify takes the public key from the certificate. verify returns false for a
    	// signature that does not match, and a malformed signature throws SignatureException,
    	// which is logged, so both cases give false.
    	try {
    		 Signature sign = Signature.getInstance(algorithm);
             sign.initVerify(cert);
             sign.update(data);
             //执行验证
             result = sign.verify(digestSign);
        }catch(NoSuchAlgorithmException e) {
    		logger.error("签名验证错误，不支持的签名算法! algorithm:" + algorithm);
    	} catch (InvalidKeyException e) {
			logger.error("签名验证错误，密钥无效! cert:" + cert.toString());
			logger.error(e.getMessage());
		} catch (SignatureException e) {
			logger.error(e);
		}
    	
        return result;
    }
    
    /**
     * 将传入的对象数组中每个对象转换为字节数组并加密，结果数组的第一个元素为会话id
     * 
     * @param subject ：会话主体
     * @param plainDatas ：明文对象数组
     * @return: 没有会话id时直接返回plainDatas，否则返回会话id加上加密的字节数组
     * */
    public Object[] createEncryptArray(EsbSubject subject, Object[] plainDatas) {
    	Object[] result = null ;
    	// subject must not be null. Its session id, algorithm and key control both the output
    	// layout and the encryption.
    	String sessionId = subject.getSessionId() ;
    	String algorithm = subject.getAlgorithm() ;
    	Key key = subject.getKey() ;
    	byte[] cipher = null ;
    	byte[] plain = null ;
    	
    	if(sessionId == null || "".equals(sessionId)) {
    		// With no session id the caller's array itself is returned, so no element is
    		// serialized or encrypted.
    		result = plainDatas ;
    	}else{
    		// The layout is [sessionId, item0, item1, ...], so two inputs give an array of length
    		// 3. Slot i holds plainDatas[i-1].
    		result = new Object[plainDatas.length+1] ;
    		result[0] = sessionId ;
    		for(int i = 1 ; i < result.length ; i++) {
    			// 将对象转换成字节码
    			plain = ObjectHelper.objectToByteArray(plainDatas[i-1]) ;
    			
    			// With no algorithm the objects are only serialized to bytes. If encrypt fails,
    			// that slot holds null.
    			if(algorithm != null && !"".equals(algorithm)) {
    				cipher =  encrypt(plain, algorithm, key) ;
    			}else{
    				cipher = plain ;
    			}
    			result[i] = cipher ;
    		}
    	}

    	return result ;
    }
    
    /**
     * 将传入的加密字节数组转换为Object（思路：先解密再转换为Object，如果不能转换，直接返回解密字节数组）
     * 
     * @param subject ：会话主体
     * @param cipher ：加密数据
     * @return: 没有会话id或者数据不是字节数组时直接返回cipher，否则返回解密后的对象或字节数组
     * */
    public Object createDecryptObject(EsbSubject subject, Object cipher) {
    	Object result = null ;
    	String sessionId = subject.getSessionId() ;
    	String algorithm = subject.getAlgorithm() ;
    	Key key = subject.getKey() ;
    	byte[] plain = null ;
 
    	if(sessionId == null || "".equals(sessionId)) {
    		result =  cipher ;
    	}else{
			// 会话使用加密算法
			if(algorithm != null && !"".equals(algorithm)) {
				// A value that is not a byte array cannot be ciphertext, so it is returned
				// unchanged. This covers the session id string in slot 0 of an array built by
				// createEncryptArray.
				if(!(cipher instanceof byte[])) {
					result = cipher ;
					return result ;
				}
				plain =  decrypt((byte[])cipher, algorithm, key) ;
				
				// Decrypted bytes are turned back into an object when ObjectHelper sees them as
				// serialized data. Otherwise the raw plaintext bytes are returned.
				if(ObjectHelper.isSerializableByte(plain)) {
					result = ObjectHelper.byteArrayToObject(plain) ;
				}else{
					result = plain ;
				}
			}else{
				// This branch mirrors createEncryptArray's unencrypted path, where byte arrays are
				// deserialized when possible and are otherwise returned as they are.
				if(cipher instanceof byte[]){
					if(ObjectHelper.isSerializableByte((byte[])cipher)){
						result = ObjectHelper.byteArrayToObject((byte[])cipher) ;
					}else{
						result = cipher ;
					}
				}else{
					result = cipher ;
				}
			}
    	}

    	return result ;
    }
    
    /**
     * Demonstration entry point. It loads a JKS keystore from ".keystore" in the user's home
     * directory, reads the certificate and private key stored under the "DCESB" alias, signs a
     * fixed string with MD5withRSA, and verifies that signature.
     */
    public static void main(String[] args) throws Exception, IllegalAccessException, ClassNotFoundException {
      JACUtil manager = JACUtil.getInstance(null);
      
      String text = "SampleUser";
      
      String userHome =  System.getProperty("user.home") ;
	  String keystoreFilename = userHome + File.separator + ".keystore" ;
	  FileInputStream in = new FileInputStream(keystoreFilename);
      KeyStore keyStore = KeyStore.getInstance("JKS");
	  keyStore.load(in, "password".toCharArray());
	  
	  Certificate cert = keyStore.getCertificate("DCESB") ;
      PrivateKey privateKey = (PrivateKey)keyStore.getKey("DCESB", "password".toCharArray());
     
      byte[] signData = manager.sign(text.getBytes(), "MD5withRSA", privateKey) ;

      manager.verifySign(text.getBytes(), signData, "MD5withRSA", cert) ;
    }
}
