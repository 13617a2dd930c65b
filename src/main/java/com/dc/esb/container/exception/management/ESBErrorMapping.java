/*
 * Translates ESB error codes of the form "ESB-E-" plus six digits into readable messages. A static
 * table is filled once when the class loads, and after that it is only read through getErrorMsg,
 * so callers need no instance or setup.
 */
package com.dc.esb.container.exception.management;

import java.util.HashMap;
import java.util.Map;

public class ESBErrorMapping {


	/**
	 * Keyed by the full code string. The initial capacity of 30 is below the number of entries, so
	 * the HashMap resizes during class initialization, which costs only at startup.
	 */
	private static Map<String, String> map = new HashMap<String, String>(30);

	static {
		map.put("ESB-E-000000", "ESB调用出现未知异常");
		map.put("ESB-E-000001", "前端调用超时");
		map.put("ESB-E-000002", "业务服务调用异常");
		map.put("ESB-E-000003", "基础服务调用异常");
		map.put("ESB-E-000004", "代理服务调用异常");
		map.put("ESB-E-000005", "没有设置Connector");
		map.put("ESB-E-000006", "服务已停止");
		map.put("ESB-E-000007", "服务未正确注册");
		map.put("ESB-E-000008", "没有设置Flow");
		map.put("ESB-E-000009", "调用的服务ID为空");
		map.put("ESB-E-000010", "服务故障隔离中，服务不能调用");
		map.put("ESB-E-000011", "超出ESB吞吐量，ESB启用流量控制");
		map.put("ESB-E-000012", "超过esb冲正线程处理能力");
		map.put("ESB-E-000013", "冲正处理调用provider端，超时未响应");
		map.put("ESB-E-000014", "服务不在有效期内，服务不能调用");
		map.put("ESB-E-000015", "匿名用户不需登录");
		map.put("ESB-E-000016", "用户认证不通过");
		map.put("ESB-E-000017", "session超时，需重新连接");
		map.put("ESB-E-000018", "用户未登录");
		map.put("ESB-E-000019", "服务器不支持的加解密算法");
		map.put("ESB-E-000020", "服务端不能创建安全管理器");
		map.put("ESB-E-000021", "数据加解密失败");
		map.put("ESB-E-000022", "非ESB认可的签发证书");
		map.put("ESB-E-000023", "证书签名认证失败");
		map.put("ESB-E-000024", "缓存Context超时");
		map.put("ESB-E-000025", "当前渠道已停止");
		map.put("ESB-E-000026", "前拦截器处理出现异常");
		map.put("ESB-E-000027", "后拦截器处理出现异常");
		// Codes 000028 and 000040 have no entry, so looking them up gives null rather than a
		// message.
		map.put("ESB-E-000029", "不存在给定流水号的冲正数据");
		map.put("ESB-E-000030", "已冲正成功，不能再次冲正");
		map.put("ESB-E-000031", "此冲正正在执行中，不能同时执行");
		map.put("ESB-E-000032", "不能获取冲正配置策略");
		map.put("ESB-E-000033", "数据解密失败");
		map.put("ESB-E-000034", "渠道不存在");
		map.put("ESB-E-000035", "渠道故障隔离中");
		map.put("ESB-E-000036", "渠道不在有效期");
		map.put("ESB-E-000037", "认证用户不存在");
		map.put("ESB-E-000038", "认证SessionId不存在");
		map.put("ESB-E-000039", "认证SessionId和认证用户不匹配");
		map.put("ESB-E-000041", "协议连接失败");
		map.put("ESB-E-000042", "协议读取数据失败");
		map.put("ESB-E-000043", "协议发送数据失败");
		map.put("ESB-E-000044", "渠道不存在");
		map.put("ESB-E-000045", "服务识别失败");
		map.put("ESB-E-000046", "系统识别失败");
		map.put("ESB-E-000047", "数据组包失败");
		map.put("ESB-E-000048", "数据拆包失败");
		map.put("ESB-E-000049", "数据映射失败");
		map.put("ESB-E-000050", "容器收到一个过期消息");
		map.put("ESB-E-000051", "渠道被禁止访问该服务");
		map.put("ESB-E-000052", "协议读取超时");
		map.put("ESB-E-000053", "请求核心路由异常");
	}
	
	/**
	 * Returns "" for a null or empty code, or when the table is empty. Otherwise it returns the
	 * mapped message, or null for an unknown code such as "ESB-E-000099". Matching is exact and
	 * case-sensitive.
	 */
	public static String getErrorMsg(String code)
	{
		if(code == null || code.length() == 0 || map == null || map.size() == 0)
			return "";
		
		return map.get(code);
	}
}
