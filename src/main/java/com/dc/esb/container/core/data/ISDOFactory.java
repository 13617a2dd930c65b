package com.dc.esb.container.core.data;

/**
 * @see IServiceDataObject 工厂接口， 任何超类可以对应于一个工厂 应用于实现继承，这有别于创建者模式(GOF注), 其创建或持久数据SDO时，对于每一个继承对象，
 *      都要编写序列化性能更好，使数据读取性能更高的序列化/反序列化类
 */
public interface ISDOFactory {
	/**
	 * Returns a new data object for this factory's type.
	 */
	IServiceDataObject newSDO();

	/**
	 * sdo持久/加载方式 对于连续多次方法调用，持久/加载方式不变。
	 */
	ISDOHelper getSDOHelper();
}
