/*
 * MQ-named receiver that adds no behaviour: each override only calls the inherited method of the
 * same name with the same arguments.
 */
package com.renribex.impls.esb.communication;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;

public class MQMessageReceiverImpl extends NormalMessageReceiverImpl
{
	public MQMessageReceiverImpl()
	{
	}

	public void close()
	{
		super.close();
	}

	public void init(IMessageListener listener,IAddress address,String seletor)
	{
		super.init(listener,address,seletor);
	}


	public void reStart()
	{
		super.reStart();
	}

	public void start()
	{
		super.start();
	}
}
