/*
 * Looks up the system record for the current flow name on each call and copies its fields into the
 * context for later steps. start() builds that lookup by parsing every file in the channel
 * identify directory under the install root through the shared ChannelSystemIdentifyConfig
 * instance, then keeps a reference to that instance's map. invoke needs start() to have run first:
 * before that the map is empty and every lookup sets an error on the context. stop() only clears
 * the running flag, and the loaded map stays in place.
 */
package com.dc.esb.container.databinding.baseService;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 渠道按照系统身份标识
 * </p>
 */
public class ChannelSystemIdentify implements IBaseService
{

	// 日志
	private static final MyLog log = MyLogHelper.getFactory().getLog(ChannelSystemIdentify.class);

	// 服务运行状态
	private boolean started = false;

	// 服务标识到系统信息的映射
	private Map map = new HashMap();

	@Override
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
			throws InvokeException
	{
		if (log.isDebugEnabled())
		{
			log.debug("开始系统识别");
		}
		// The flow name is the key, matching the service id attribute from the config files.
		String sid = context.getDelocalizedValue("flowname");
		ChannelSystemIdentifyConfig.InfoPackage ip = (ChannelSystemIdentifyConfig.InfoPackage) map.get(sid);
		// An unknown flow name sets an error on the context and returns the data unchanged rather
		// than throwing.
		if (ip == null)
		{
			String emsg = "不存在" + sid + "对应的系统信息，系统识别失败";
			AdaptorHelper.setError(context, "ESB-E-000046", emsg);
			log.error(emsg);
			return data;
		}

		// The trade id and mapping id are written only when they are non-empty, so an absent
		// attribute leaves whatever the context already holds under that key.
		if (ip.getTranid() != null && ip.getTranid().length() != 0)
		{
			context.setDelocalizedValue("tranid", ip.getTranid());
		}
		if (ip.getMappingid() != null && ip.getMappingid().length() != 0)
		{
			context.setDelocalizedValue("mappingid", ip.getMappingid());
		}
		String sysid = ip.getSystemid();
		if (log.isDebugEnabled())
		{
			log.debug("ESB系统识别出系统为：" + sysid);
		}
		// The same system id goes under three keys; MappingService reads logicSystem as the
		// partition id on out nodes.
		context.setDelocalizedValue("SeriviceSystemID", sysid);
		context.setDelocalizedValue("logicSystem", sysid);
		context.setDelocalizedValue("realSystem", sysid);
		if(ip.getPackImpl() != null && ip.getPackImpl().length() != 0)
		{
			context.setDelocalizedValue("pack_impl", ip.getPackImpl());
		}
		if(ip.getUnpackImpl() != null && ip.getUnpackImpl().length() != 0)
		{
			context.setDelocalizedValue("unpack_impl", ip.getUnpackImpl());
		}
		if (log.isDebugEnabled())
		{
			log.debug("系统服务识别成功 " + sid + " --> " + ip);
		}

		return data;
	}

	public boolean isStarted()
	{
		return started;
	}

	public void start() throws ServiceMaintainException
	{
		FileInputStream fis = null;
		// 加载xml配置文件
		map.clear();
		String root = ESBConfig.getConfig().getInstallRoot();
		File file = new File(root + File.separator + "frameworkdist/channel/identify");
		if (file.exists() && file.isDirectory())
		{
			File[] subFiles = file.listFiles();
			if (subFiles != null)
			{
				for (int k = 0; k < subFiles.length; k++)
				{
					File f = subFiles[k];
					try
					{
						if (log.isDebugEnabled())
						{
							log.debug("开始从文件" + f + "加载系统信息配置");
						}
						// Each file's entries are added to the singleton map, so a service id
						// repeated in a later file replaces the earlier entry.
						fis = new FileInputStream(f);
						ChannelSystemIdentifyConfig.getInstance().reload(fis);
					}
					catch (Exception e)
					{
						// A failing file is only logged and the loop goes on; entries parsed from
						// that file before the failure stay in the map.
						log.error("解析文件" + f + "失败");
					}
					finally
					{
						if (fis != null)
						{
							try
							{
								fis.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// From here this service and the config instance share one map object.
			map = ChannelSystemIdentifyConfig.getInstance().getServiceInfos();
			started = true;
		}
		else
		{
			// A missing directory aborts startup, and started stays false.
			throw new ServiceMaintainException("找不到文件夹" + file + ",服务启动失败");
		}
	}

	public void stop() throws ServiceMaintainException
	{
		started = false;
	}

}
