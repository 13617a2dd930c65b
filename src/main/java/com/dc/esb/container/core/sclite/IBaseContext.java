package com.dc.esb.container.core.sclite;

import java.util.Map;

/**
 * 每一次在一个平台进行一次请求的WITH传送的信息<br>
 * 数据类型：有些数据是sclite适配器限定的，有些是平台自定义的<br>
 * 传送类型：而所有的传送即有伪端到端(客户端到某个平台)也有真端到端(客户端到服务端)<br>
 * 
 */
public interface IBaseContext {

    /**
     * 把远端数据本地化,用在用于传输的服务数据不是Map<String,Object>时调用<br>
     */
    void setDelocalizedValue(String key, String value);

    /**
     * 设置本地化数据
     */
    void setLocalizedValue(String key, Object value);

    /**
     * 设置本地化数据集合
     */
    void setLocalizedValues(Map<String, Object> datas);

    /**
     * 把远端数据本地化，与setDelocalizedValue(String, String)不同的是，这一步聚合了所有的本地化数据
     */
    void setDelocalizedValues(Map<String, String> datas);

    /**
     * 获取本地化数据
     */
    Object getLocalizedValue(String key);

    /**
     * 获取本地化数据集合
     */
    Map<String, Object> getLocalizedValues();

    /**
     * 获取远端数据本地化值
     */
    String getDelocalizedValue(String key);

    /**
     * 获取远端数据本地化集合
     */
    Map<String, String> getDelocalizedValues();

    /**
     * 删除远端数据
     */
    String removeDelocalizedValue(String key);

    /**
     * 删除本地化数据
     */
    Object removeLocalizedValue(String key);

}
