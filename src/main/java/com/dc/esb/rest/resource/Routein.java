/*
 * Manages routing entry queues. One GET lists the current mailboxes from PAddressUtil, and one
 * POST registers a new queue address as a mailbox through MailboxSvc. Before the add, the new
 * address is compared with each existing inbound access address, and a match on all four
 * connection fields rejects it. Each outcome is wrapped by Message as success, field-failure or
 * exception text.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.MailboxSvc;
import com.dc.esb.monitor.impls.util.PAddressUtil;
import com.dc.esb.rest.util.Message;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("routein")
public class Routein {
	 
	@GET
    @Path("getAllRoutein")
    @Produces(MediaType.TEXT_PLAIN)
	public String getAll(){
		return Message.buildSuccessMessage(PAddressUtil.getMailbox());
	}
	
	@POST
    @Path("addRoutein")
    @Produces(MediaType.TEXT_PLAIN)
	public String add( @NotNull(message = "[queueName] param can not be null")
  			@Size(min = 1, max = 20, message = "The size of [queueName] param must between 1 and 20")
  			@QueryParam("queueName") String queueName,

  			@NotNull(message = "[queueConnectionFactory] param can not be null")
  			@Size(min = 1, max = 50, message = "The size of [queueConnectionFactory] param must between 1 and 50")
  			@QueryParam("queueConnectionFactory") String queueConnectionFactory,

  			@NotNull(message = "[providerURL] param can not be null")
  			@Size(min = 1, max = 50, message = "The size of [providerURL] param must between 1 and 50")
  			@QueryParam("providerURL") String providerURL,
  			
  			@NotNull(message = "[jndiContextFactory] param can not be null")
  			@Size(min = 1, max = 100, message = "The size of [jndiContextFactory] param must between 1 and 100")
  			@QueryParam("jndiContextFactory") String jndiContextFactory,
  			
  			@NotNull(message = "[sessionCount] param can not be null")
			@Min(value = 1, message = "[sessionCount] param must >= 1")
			@Max(value = 25535, message = "[sessionCount] param must <= 25535")
			@QueryParam("sessionCount") int sessionCount
  			){
		// The connection details are joined into one #-separated string in the order
		// jndiContextFactory#providerURL#queueConnectionFactory, and no second address is given.
		// isValid reads them through the PAddress getters.
		PAddress address = new PAddress(queueName, jndiContextFactory + "#" + providerURL + "#" + queueConnectionFactory, null);
		String msg = isValid(address);
		if(msg != null){
			return Message.buildFieldMessage(msg);
		}
		MailboxSvc m = new MailboxSvc();
		try{
			// A null id means MailboxSvc refused the mailbox, and its getMessage text becomes the
			// failure reply. The third argument is always the literal 2. An AdminServiceException
			// is reported as an exception message instead.
			String id = m.addMailBox(address, sessionCount, "2");
			if(id == null){
				return Message.buildFieldMessage(m.getMessage());
			}
			return Message.buildSuccessMessage("保存成功");
		}catch(AdminServiceException e){
			return Message.buildExceptionMessage(e);
		}
	}
	
	/**
	 * Returns null when the address may be used, or a rejection message when some inbound address
	 * has the same JNDI factory, provider URL, connection factory and queue name. All four must
	 * match, so a difference in any one lets the address through. An empty inbound list accepts
	 * every address.
	 */
	private String isValid(PAddress box){
		List<Address> preMailBox = PAddressUtil.getAllInAddress();
		for(Address mailbox : preMailBox){
			if(mailbox.getJNDIContextFactory().equals(box.getJNDIContextFactory())
					&& mailbox.getProviderURL().equals(box.getProviderURL())
					&& mailbox.getQueueConnectionFactory().equals(box.getQueueConnFactory())
					&& mailbox.getQueueName().equals(box.getName())){
				return "该地址已经作为接入队列使用，不能作为路由入口";
			}
		}
		return null;
	}
}
