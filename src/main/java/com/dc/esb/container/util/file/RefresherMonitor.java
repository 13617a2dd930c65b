/*
 * Schedules registered refreshers from one background thread that starts when the singleton is
 * first created. The thread wakes every minCommonDivisor seconds and counts each refresher's
 * countdown down by that amount. When a countdown is used up, it resets it to the full interval
 * and, if the refresher's trigger agrees, runs the refresh on a fresh thread. The tick is the
 * greatest common divisor of all intervals, so each interval is a whole number of ticks. Register,
 * delete and the tick loop all lock on the class object.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.ArrayList;
import java.util.List;

public class RefresherMonitor {
	private static final MyLog    log     = MyLogHelper.getFactory().getLog(RefresherMonitor.class);

	/**
	 * Index-aligned with staticClocks: entry i is the number of seconds left before refresher i is
	 * due.
	 */
	private List<Integer> activeClocks=new ArrayList<Integer>();
	private List<Refresher> staticClocks=new ArrayList<Refresher>();
	private MonitorThread mt=null;
	/**
	 * Tick length in seconds; it is 5 before anything is registered and keeps its last value once
	 * every refresher is deleted.
	 */
	private int minCommonDivisor=5;
	
	private static RefresherMonitor instance=null;
	public static RefresherMonitor getInstance(){
		synchronized(RefresherMonitor.class){
			if(instance==null)
				instance=new RefresherMonitor();
		}
		return instance;
	}
	
	private RefresherMonitor(){
		mt=new MonitorThread();
		mt.start();
	}
	
	public void register(Refresher refresher){
		if(log.isInfoEnabled())
			log.info("Register a new refresher on monitor: "+refresher);
		synchronized(RefresherMonitor.class){
			// Re-registering an equal refresher restarts its countdown at the full interval; the
			// class lock is reentrant, so the nested delete can take it again.
			if(staticClocks.contains(refresher))
				delete(refresher);
			staticClocks.add(refresher);
			activeClocks.add(refresher.getInterval());
			updateMinDivisor();
		}
	}
	
	public void delete(Refresher refresher){
		if(log.isInfoEnabled())
			log.info("Delete a refresher from monitor: "+refresher);
		synchronized(RefresherMonitor.class){
			int i=staticClocks.indexOf(refresher);
			if(i!=-1){
				staticClocks.remove(i);
				activeClocks.remove(i);
				updateMinDivisor();
			}
		}
	}
	
	private void updateMinDivisor(){
		if(staticClocks.size()>0){
			int minCD=staticClocks.get(0).getInterval();
			for(int i=1; i<staticClocks.size(); i++){
				int k=staticClocks.get(i).getInterval();
				minCD=mcd(minCD, k);
			}
			minCommonDivisor=minCD;
		}
	}

	/**
	 * Binary GCD: for 10 and 15, swap to (15,10), halve the even one to (15,5), the odd pair gives
	 * (10,5), then (5,5), then (5,0), so the result is 5.
	 */
	private int mcd(int a, int b) 
    {
        if( a < b )    //交换a和b
        {
            int temp = a;
            a = b;
            b = temp; 
        }
        if( b == 0 )
        {
            return a;
        }
        if( a%2 == 0 && b%2 == 0 )
        {
            return 2 * mcd( a/2, b/2 ); //都是偶数
        }
        else if( a%2 == 0 )  //a是偶数，b是奇数
        {
            return mcd( a/2, b );
        }
        else if( b%2 == 0 ) //a是奇数，b是偶数
        {
            return mcd( a, b/2 );
        }
        else 
        {
            return mcd( (a+b)/2, (a-b)/2); //都是奇数
        }
    }
	
	private class MonitorThread extends Thread{
		boolean started=true;
		public void run(){
			while(started){
				synchronized(RefresherMonitor.class){
					for(int i=0; i < activeClocks.size(); i++){
						int countdown=activeClocks.get(i);
						// With a 5-second tick and a 10-second interval, the countdown reads 10,
						// then 5, then fires and resets, so the refresh runs every second tick.
						if(countdown <= minCommonDivisor){
							final Refresher refresher=staticClocks.get(i);
							activeClocks.set(i, refresher.getInterval());
							if(refresher.getRefreshTrigger().onRefresh())
								new Thread(new Runnable(){

									public void run() {
										if(log.isDebugEnabled())
											log.debug("Start to refresh...");
										refresher.refresh();
									}
									
								}, "Thread-RefresherMonitor").start();
						}else
							activeClocks.set(i, countdown-minCommonDivisor);
					}
				}
				try {
					Thread.currentThread().sleep(minCommonDivisor*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void abort(){
			this.started=false;
		}
	}
}
