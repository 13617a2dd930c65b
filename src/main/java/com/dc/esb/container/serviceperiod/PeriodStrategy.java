package com.dc.esb.container.serviceperiod;

import java.io.Serializable;
import java.util.Date;

//服务有效期策略接口
public interface PeriodStrategy extends Serializable {
	//验证日期是否有效
	public boolean validate(Date date);
	
	//克隆
	public PeriodStrategy clone();
}
