/*
 * Error code strings for the container, each a public static final String whose value repeats its
 * field suffix and the code in its CodeDesc annotation. The description lives only in the
 * annotation. The sequence skips 000028 and 000040, and 000034 and 000044 carry the same
 * description, so only the constant tells them apart. isSuccessful treats a context as successful
 * exactly when it holds no "code" value.
 */
package com.dc.esb.container.exception;

import com.dc.esb.container.core.sclite.IBaseContext;

/**
 * The constant value and the annotation's code are separate literals, so changing one means
 * changing the other to keep reflection readers consistent.
 */
public class ESBCodes {
	/**
	 * ESB调用出现未知异常
	 */
	@CodeDesc(code = "ESB-E-000000", description = "ESB调用出现未知异常")
	public static final String CODE_E000000 = "ESB-E-000000";
	/**
	 * 前端调用超时
	 */
	@CodeDesc(code = "ESB-E-000001", description = "前端调用超时")
	public static final String CODE_E000001 = "ESB-E-000001";

	/**
	 * 业务服务调用异常
	 */
	@CodeDesc(code = "ESB-E-000002", description = "业务服务调用异常")
	public static final String CODE_E000002 = "ESB-E-000002";
	/**
	 * 基础服务调用异常
	 */
	@CodeDesc(code = "ESB-E-000003", description = "基础服务调用异常")
    public static final String CODE_E000003 = "ESB-E-000003";
	/**
	 * 代理服务调用异常
	 */
	@CodeDesc(code = "ESB-E-000004", description = "代理服务调用异常")
    public static final String CODE_E000004 = "ESB-E-000004";

    /**
     * Raised when no Connector has been set.
     */
    @CodeDesc(code = "ESB-E-000005", description = "没有设置Connector")
    public static final String CODE_E000005 = "ESB-E-000005";

    /**
     * <p>Service Has Been Stopped.<br/>
     *
     */
    @CodeDesc(code = "ESB-E-000006", description = "服务已停止")
    public static final String CODE_E000006 = "ESB-E-000006";

    /**
     * 服务调用的过程中，服务必须正确注册
     */
    @CodeDesc(code = "ESB-E-000007", description = "服务未正确注册")
    public static final String CODE_E000007 = "ESB-E-000007";

    /**
     * Raised when no Flow has been set.
     */
    @CodeDesc(code = "ESB-E-000008", description = "没有设置Flow")
    public static final String CODE_E000008 = "ESB-E-000008";

    /**
     * The service ID given for the call is empty.
     */
    @CodeDesc(code = "ESB-E-000009", description = "调用的服务ID为空")
    public static final String CODE_E000009 = "ESB-E-000009";

    /**
     * how fault actions have blocked the transaction.<br>
     */
    @CodeDesc(code = "ESB-E-000010", description = "服务故障隔离中，服务不能调用")
    public static final String CODE_E000010 = "ESB-E-000010";

    /**
     * Over ESB's transaction amount, esb is trafficing control service.<br>
     */
    @CodeDesc(code = "ESB-E-000011", description = "超出ESB吞吐量，ESB启用流量控制")
    public static final String CODE_E000011 = "ESB-E-000011";

    /**
     * 冲正处理超出ESB线程处理能力
     */
    @CodeDesc(code = "ESB-E-000012", description = "超过esb冲正线程处理能力")
    public static final String CODE_E000012 = "ESB-E-000012";
    
    /**
     * The provider did not respond in time during reversal processing. It sits next to 000012,
     * which covers the reversal thread limit.
     */
    @CodeDesc(code = "ESB-E-000013", description = "冲正处理调用provider端，超时未响应")
    public static final String CODE_E000013 = "ESB-E-000013";

    /**
     * <p>Service OutOfDate.<br/>
     *
     */
    @CodeDesc(code = "ESB-E-000014", description = "服务不在有效期内，服务不能调用")
    public static final String CODE_E000014 = "ESB-E-000014";

    /**
     * Anonymous users do not need to log in. This opens a group of login and session codes running
     * through 000018.
     */
    @CodeDesc(code = "ESB-E-000015", description = "匿名用户不需登录")
    public static final String CODE_E000015 = "ESB-E-000015";

    /**
     * User authentication failed.
     */
    @CodeDesc(code = "ESB-E-000016", description = "用户认证不通过")
    public static final String CODE_E000016 = "ESB-E-000016";

    /**
     * The session timed out and the caller must reconnect.
     */
    @CodeDesc(code = "ESB-E-000017", description = "session超时，需重新连接")
    public static final String CODE_E000017 = "ESB-E-000017";

    /**
     * The user is not logged in. The later 000037 to 000039 cover a missing user, a missing
     * session ID, and a mismatch between the two.
     */
    @CodeDesc(code = "ESB-E-000018", description = "用户未登录")
    public static final String CODE_E000018 = "ESB-E-000018";

    /**
     * The server does not support the requested encryption or decryption algorithm.
     */
    @CodeDesc(code = "ESB-E-000019", description = "服务器不支持的加解密算法")
    public static final String CODE_E000019 = "ESB-E-000019";

    /**
     * The server could not create a security manager.
     */
    @CodeDesc(code = "ESB-E-000020", description = "服务端不能创建安全管理器")
    public static final String CODE_E000020 = "ESB-E-000020";

    /**
     * Covers both encryption and decryption failures. 000033 is the separate code for decryption
     * alone.
     */
    @CodeDesc(code = "ESB-E-000021", description = "数据加解密失败")
    public static final String CODE_E000021 = "ESB-E-000021";

    /**
     * The certificate was not issued by an authority the ESB accepts.
     */
    @CodeDesc(code = "ESB-E-000022", description = "非ESB认可的签发证书")
    public static final String CODE_E000022 = "ESB-E-000022";

    /**
     * Certificate signature verification failed, as distinct from 000022, where the issuer itself
     * is not accepted.
     */
    @CodeDesc(code = "ESB-E-000023", description = "证书签名认证失败")
    public static final String CODE_E000023 = "ESB-E-000023";

    /**
     * 缓存Context超时
     */
    @CodeDesc(code = "ESB-E-000024", description = "缓存Context超时")
    public static final String CODE_E000024 = "ESB-E-000024";

    /**
     * 当前渠道已停止
     */
    @CodeDesc(code = "ESB-E-000025", description = "当前渠道已停止")
    public static final String CODE_E000025 = "ESB-E-000025";

    /**
     * 前拦截器处理出现异常
     */
    @CodeDesc(code = "ESB-E-000026", description = "前拦截器处理出现异常")
    public static final String CODE_E000026 = "ESB-E-000026";

    /**
     * 后拦截器处理出现异常
     */
    @CodeDesc(code = "ESB-E-000027", description = "后拦截器处理出现异常")
    public static final String CODE_E000027 = "ESB-E-000027";

    /**
     * 不存在给定流水号的冲正数据
     */
    @CodeDesc(code = "ESB-E-000029", description = "不存在给定流水号的冲正数据")
    public static final String CODE_E000029 = "ESB-E-000029";

    /**
     * 已冲正成功，不能再次冲正
     */
    @CodeDesc(code = "ESB-E-000030", description = "已冲正成功，不能再次冲正")
    public static final String CODE_E000030 = "ESB-E-000030";

    /**
     * 此冲正正在执行中，不能同时执行
     */
    @CodeDesc(code = "ESB-E-000031", description = "此冲正正在执行中，不能同时执行")
    public static final String CODE_E000031 = "ESB-E-000031";

    /**
     * 不能获取冲正配置策略
     */
    @CodeDesc(code = "ESB-E-000032", description = "不能获取冲正配置策略")
    public static final String CODE_E000032 = "ESB-E-000032";
    
    /**
     * 数据解密失败
     */
    @CodeDesc(code = "ESB-E-000033", description = "数据解密失败")
    public static final String CODE_E000033 = "ESB-E-000033";

    /**
     * 渠道不存在
     */
    @CodeDesc(code = "ESB-E-000034", description = "渠道不存在")
    public static final String CODE_E000034 = "ESB-E-000034";

    /**
     * 渠道故障隔离中
     */
    @CodeDesc(code = "ESB-E-000035", description = "渠道故障隔离中")
    public static final String CODE_E000035 = "ESB-E-000035";

    /**
     * 渠道不在有效期
     */
    @CodeDesc(code = "ESB-E-000036", description = "渠道不在有效期")
    public static final String CODE_E000036 = "ESB-E-000036";

    /**
     * 认证用户不存在
     */
    @CodeDesc(code = "ESB-E-000037", description = "认证用户不存在")
    public static final String CODE_E000037 = "ESB-E-000037";

    /**
     * 认证SessionId不存在
     */
    @CodeDesc(code = "ESB-E-000038", description = "认证SessionId不存在")
    public static final String CODE_E000038 = "ESB-E-000038";

    /**
     * 认证SessionId和认证用户不匹配
     */
    @CodeDesc(code = "ESB-E-000039", description = "认证SessionId和认证用户不匹配")
    public static final String CODE_E000039 = "ESB-E-000039";


    /**
     * 协议连接失败
     */
    @CodeDesc(code = "ESB-E-000041", description = "协议连接失败")
    public static final String CODE_E000041 = "ESB-E-000041";

    /**
     * 协议读取数据失败
     */
    @CodeDesc(code = "ESB-E-000042", description = "协议读取数据失败")
    public static final String CODE_E000042 = "ESB-E-000042";

    /**
     * 协议发送数据失败
     */
    @CodeDesc(code = "ESB-E-000043", description = "协议发送数据失败")
    public static final String CODE_E000043 = "ESB-E-000043";

    /**
     * 渠道不存在
     */
    @CodeDesc(code = "ESB-E-000044", description = "渠道不存在")
    public static final String CODE_E000044 = "ESB-E-000044";

    /**
     * 服务识别失败
     */
    @CodeDesc(code = "ESB-E-000045", description = "服务识别失败")
    public static final String CODE_E000045 = "ESB-E-000045";

    /**
     * 系统识别失败
     */
    @CodeDesc(code = "ESB-E-000046", description = "系统识别失败")
    public static final String CODE_E000046 = "ESB-E-000046";

    /**
     * 数据组包失败
     */
    @CodeDesc(code = "ESB-E-000047", description = "数据组包失败")
    public static final String CODE_E000047 = "ESB-E-000047";

    /**
     * 数据拆包失败
     */
    @CodeDesc(code = "ESB-E-000048", description = "数据拆包失败")
    public static final String CODE_E000048 = "ESB-E-000048";

    /**
     * 数据映射失败
     */
    @CodeDesc(code = "ESB-E-000049", description = "数据映射失败")
    public static final String CODE_E000049 = "ESB-E-000049";

	
    /**
     * 容器收到一个过期消息
     */
    @CodeDesc(code = "ESB-E-000050", description = "容器收到一个过期消息")
    public static final String CODE_E000050 = "ESB-E-000050";
    
    /**
     * The channel is forbidden from calling this service. It differs from 000034 to 000036, which
     * cover the channel itself.
     */
    @CodeDesc(code = "ESB-E-000051", description = "渠道被禁止访问该服务")
    public static final String CODE_E000051 = "ESB-E-000051";

    /**
     * Protocol read timed out. 000042 is the separate code for a read that fails without a
     * timeout.
     */
    @CodeDesc(code = "ESB-E-000052", description = "协议读取超时")
    public static final String CODE_E000052 = "ESB-E-000052";
    /**
     * 请求核心路由异常
     */
    @CodeDesc(code = "ESB-E-000053", description = "请求核心路由异常")
    public static final String CODE_E000053 = "ESB-E-000053";

    /**
     * 存储转发识别失败
     */
    @CodeDesc(code = "ESB-E-000054", description = "存储转发识别失败")
    public static final String CODE_E000054 = "ESB-E-000054";

    /**
     * 开发版license,超过当前分钟的最大流量
     */
    @CodeDesc(code = "ESB-E-000055", description = "开发版License，超过当前分钟的最大流量")
    public static final String CODE_E000055 = "ESB-E-000055";

    /**
     * License限制，拆组包功能不允许使用
     */
    @CodeDesc(code = "ESB-E-000056", description = "License限制，拆组包功能不允许使用")
    public static final String CODE_E000056 = "ESB-E-000056";

    /**
     * License限制，组合服务功能不允许使用
     */
    @CodeDesc(code = "ESB-E-000057", description = "License限制，组合服务功能不允许使用")
    public static final String CODE_E000057 = "ESB-E-000057";

    /**
     * License限制，流水功能不允许使用
     */
    @CodeDesc(code = "ESB-E-000058", description = "License限制，流水功能不允许使用")
    public static final String CODE_E000058 = "ESB-E-000058";

    /**
     * License限制，存储转发功能不允许使用
     */
    @CodeDesc(code = "ESB-E-000059", description = "License限制,存储转发功能不允许使用")
    public static final String CODE_E000059 = "ESB-E-000059";

    /**
     * 系统未被允许访问ESB，IP校验失败
     */
    @CodeDesc(code = "ESB-E-000060", description = "系统未被允许访问ESB，IP校验失败")
    public static final String CODE_E000060 = "ESB-E-000060";

    /**
     * out容器收到消息为空无法转换sdo
     */
    @CodeDesc(code = "ESB-E-000061", description = "out容器收到消息为空无法转换sdo")
    public static final String CODE_E000061 = "ESB-E-000061";

    /**
     * 报文超出最大阀值
     */
    @CodeDesc(code = "ESB-E-000062", description = "报文超出最大阀值")
    public static final String CODE_E000062 = "ESB-E-000062";

    /**
     * Success is judged only by the absence of a "code" value. Any non-null value counts as
     * failure, even one not in this table, and a null context throws NullPointerException.
     */
    public static boolean isSuccessful(IBaseContext context){
        return context.getDelocalizedValue("code") == null;
    }
}
