/*
 * Stands in for the common data adaptor with canned data, so the monitoring views can run without
 * a live admin service. Most lists are generated from the hundred names in m (SVC_0 to SVC_99) or
 * from counted loops, and most add, update and delete calls return null without storing anything.
 * The node list is the exception: it is cached, so deleteNode changes what getNodesList returns
 * later. The two anonymous IAddress objects give fixed IDs for the inbound and outbound route and
 * channel lookups.
 */
package com.dc.esb.monitor.view.test.adaptor;

import com.dc.esb.monitor.impls.service.User;
import com.dc.esb.monitor.view.CommonDataAdpt;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.channelMng.Channel;
import com.dc.esb.monitor.view.configMng.nodeMng.Node;
import com.dc.esb.monitor.view.groupMng.Group;
import com.dc.esb.monitor.view.routeInMng.MailBox;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.svcprior.Svcprior;
import com.dc.esb.monitor.view.test.TestUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

@SuppressWarnings("unchecked")
public class TestCommonDataAdpt extends CommonDataAdpt {

    /**
     * Shared name source for nodes, groups, channels and select items, filled with SVC_0 to SVC_99
     * by the constructor.
     */
    List<String> m = new ArrayList<String>();


    /**
     * Fixed address returned for the inbound route and for the true branch of getChannelIAddress.
     * Its setters do nothing, so its ID always stays "4333".
     */
    IAddress ia = new IAddress() {

        public String getDeliveryMode() {return null;}

        public String getID() { return "4333";}

        public String getJNDIContextFactory() {return null;}

        public String getProviderURL() {return null;}

        public String getQueueConnectionFactory() {return null;}

        // The queue name embeds this object's string form, so each address instance gives a
        // different name.
        public String getQueueName() {return "name_"+this;}

        public String getServiceName() {return null;}

        public int getSessionCount() {return 0;}
        public void setID( String id ){}
        public boolean isBatchMessage(){ return false; }

        public String valueOfString() {return null;}

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

		@Override
		public boolean isLocationDepend() {
			return false;
		}

		public void setLocationDepend(boolean isLocationDepend) {
			
		}

		public String getLoopip() {
			return null;
		}

		public void setLoopip(String looopip) {
			
		}

    };

    public TestCommonDataAdpt(){
        for(int i=0;i<100;i++){
            m.add("SVC_"+i);
        }
    }

    /**
     * Ungrouped services come from TestUtil's shared strings, not from m.
     */
    public List getUngroupedSvcs() {
        return Service.importServiceNameList(TestUtil.getStrList());
    }

    /**
     * Calls the group's two methods and discards their results, then hands the group to the
     * session-scoped bean. Returning null is the success result used throughout this class.
     */
    public String addGroup( Group g ) throws AdminServiceException {
        g.getSvcNameList();
        g.toDataAdapaterBean();
        SessionDataBean.getSessionDataBean().addGroup( g );
        return null;
    }

    public String deleteGroups( List deleteList ) throws AdminServiceException {
        return null;
    }

    /**
     * Cache of nodes built from m; it stays null until the first getNodesList call.
     */
    private List<Node> nodeList;
    /**
     * Built once, with one node per name in m (100 nodes, each of type "7"). The same list is then
     * returned every time, so removals by deleteNode persist.
     */
    public List<Node> getNodesList() throws AdminServiceException {
        if(nodeList==null){
            nodeList = new ArrayList<Node>(m.size());

            for ( String s : m ) {
                Node node = new Node(s);
                node.setType("7");
                nodeList.add( node );
            }

        }
        return nodeList;
    }

    public List<Group> getGroupList() {
        return Group.importNameList(m);
    }

    /**
     * Removes the node from the cached list and returns null. If the lookup throws, it returns the
     * message prefixed with "delete node : " instead.
     */
    public String deleteNode( Node n ) {
        try {
            getNodesList().remove(n);
            return null;
        } catch (AdminServiceException e) {
            e.printStackTrace();
            return "delete node : "+e.getMessage();
        }
    }


    public String updateNode( Node n ) {
        return null;
    }

    public String addNode( Node n ) {
        return null;
    }

    public String addChannel( Channel c ) { return null;}

    public String deleteChannel( Channel c ) { return null;}

    /**
     * A new list of 100 channels is created on each call, so changes to it are not kept.
     */
    public List<Channel> getChannelList() {
        List<Channel> r = new ArrayList<Channel>();
        for ( String s : m ) {
            r.add(new Channel(s));
        }
        return r;
    }

    public String updateChannel( Channel c ){ return null;}

    /**
     * Each name in m is used both as the value and as the label of its item. The three node select
     * lists all share this result shape but get separate list instances.
     */
    private List<SelectItem> getCommonSelectItems(){
        List<SelectItem> r = new ArrayList<SelectItem>();
        for ( String s : m ) {
            r.add(new SelectItem(s,s));
        }
        return r;
    }

    public List<SelectItem> getSiNodeIn() {
        return getCommonSelectItems();
    }

    public List<SelectItem> getSiNodeOut() {
        return getCommonSelectItems();
    }

    public List<SelectItem> getSiNodeKernel() {
        return getCommonSelectItems();
    }

    public IAddress getRouteino() {
        return ia;
    }

    public IAddress getRouteouto() {
        return ia1;
    }

    
    
    /**
     * True selects the inbound address ia ("4333"); false selects the outbound address ia1
     * ("111111").
     */
    public IAddress getChannelIAddress(boolean btl){
    	if(btl){
    		return ia;
    	}else{
    		return ia1;
    	}
    }

    public String getDefeaultNodeid() {
        return "defaultNode";
    }

    public String login( User u ) {
        return null;
    }

    public String logout( User u ) {
        return null;
    }

	public List<MailBox> getRouteinList() {
		// Returns a fresh list of 100 mailboxes, MailBox_0 to MailBox_99.
		int n = 100;
        List<MailBox> ml = new ArrayList<MailBox>(n);
        for ( int i=0;i<n;i++ ) {
            ml.add( new MailBox( "MailBox_"+i) );
        }
        return ml;
	}

	public List<MyPAddress> getRoutetabList() {
		// The loop runs 101 times, giving MyPAddress_0 to MyPAddress_100.
		int n = 101;
        List<MyPAddress> ml = new ArrayList<MyPAddress>(n);
        for ( int i=0;i<n;i++ ) {
            ml.add( new MyPAddress( "MyPAddress_"+i) );
        }
        return ml;
	}

	public String addServiceSystem( ServiceSys s ) {
		return null;
	}
	
	public String updateServiceSystem( String description ) {
		return null;
	}
	
	/**
	 * Returns twelve entries, ServiceSys0 to ServiceSys11, rebuilt on each call.
	 */
	public List<ServiceSys> getServiceSystemList() {
		int n = 12;
        List<ServiceSys> ml = new ArrayList<ServiceSys>(n);
        for ( int i=0;i<n;i++ ) {
            ml.add( new ServiceSys( "ServiceSys"+i) );
        }
        return ml;
	}

	public List<Svcprior> getSvcpriorList() {
		int n = 12;
        List<Svcprior> ml = new ArrayList<Svcprior>(n);
        for ( int i=0;i<n;i++ ) {
            ml.add( new Svcprior( "Svcprior"+i) );
        }
        return ml;
	}

	public String updateSvcprior( Svcprior s ) {
		return null;
	}

	public String addSvcprior( Svcprior s ) {
		return null;
	}

	public String deleteSvcpriorList( List<Svcprior> list ) {
		return null;
	}

	/**
	 * Returns twelve services named unsysSvc0 to unsysSvc11.
	 */
	public List<Service> getUnsysnList() {
		int n = 12;
        List<Service> ml = new ArrayList<Service>(n);
        for ( int i=0;i<n;i++ ) {
            ml.add( new Service( "unsysSvc"+i) );
        }
        return ml;
	}
	/**
	 * Field initializers run in textual order before the constructor body, so ia1 is set before
	 * any method such as getRouteouto can be called, even though it is declared last.
	 */
	IAddress ia1 = new IAddress() {

        public String getDeliveryMode() {return null;}

        public String getID() { return "111111";}
        public boolean isBatchMessage(){ return false; }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String getJNDIContextFactory() {return null;}

        public String getProviderURL() {return null;}

        public String getQueueConnectionFactory() {return null;}

        public String getQueueName() {return "name_"+this;}

        public String getServiceName() {return null;}

        public int getSessionCount() {return 0;}
        public void setID( String id ){}

        public String valueOfString() {return null;}

		@Override
		public boolean isLocationDepend() {
			return false;
		}

		public void setLocationDepend(boolean isLocationDepend) {
			
		}

		public String getLoopip() {
			return null;
		}

		public void setLoopip(String looopip) {
			
		}

    };
}
