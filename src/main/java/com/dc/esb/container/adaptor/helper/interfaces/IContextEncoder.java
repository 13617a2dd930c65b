package com.dc.esb.container.adaptor.helper.interfaces;

import com.dc.esb.container.core.sclite.ITransferableContext;

/**
 * Implementations turn a context into a string for calls between cluster nodes and apply a
 * received one back onto a context; flag is passed through unchanged.
 */
public interface IContextEncoder {
	/**
	 * ESB远程调用的时候，可能会出现ESB集群内部调用，在服务之间调用交互的时候需要
	 * 将context进行编码。所以服务之间要通过context进行交互，从而进行ESB的集群service路由。<br>
	 * 而服务提供方需要根据Context中的信息进行业务服务<br>
	 * 该方法是用来格式化指定的ITransferableContext
	 * 
	 * @param context ESB上下文
	 * @return 格式化的context
	 */
	public String encodeContext(ITransferableContext context,String flag);
	/**
	 * Remote调用时候，对方服务器在拿到Context之后，需要进行序列化，得到相应的<br>
	 * context内部游走的对象，并将其set到当前context中
	 * 
	 * @param context ESB上下文
	 */
	public void decodeContext(ITransferableContext context,String flag);
}
