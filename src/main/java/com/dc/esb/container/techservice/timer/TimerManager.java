/*
 * Abstract timer service whose subclasses supply init, stop, addTimer and deleteTimer, while this
 * class keeps a list of observers. attach and detach register TimerObserver instances, and notify
 * passes a type and a payload to each of them in attach order.
 */
package com.dc.esb.container.techservice.timer;

import com.dc.esb.container.techservice.timer.data.TimerData;

import java.util.ArrayList;
import java.util.List;

public abstract class TimerManager {
    
    private List<TimerObserver> timeObservers=new ArrayList<TimerObserver>(); 

    /**
     * 初始化定时服务器模块
     * @return true:成功  false:失败
     */
    public abstract boolean init();
    
    /**
     * Shuts the timer service down.
     */
    public abstract void stop();
    
    /**
     * 添加定时任务
     * @param timerInfo 定时任务
     * @return  true：成功 false：失败
     */
    public abstract boolean addTimer(TimerData timerInfo);
    /**
     * 删除定时任务
     * @param timerName 定时任务名称
     * @return  true：成功 false：失败
     */
    public abstract boolean deleteTimer(String timerName);

    public void attach(TimerObserver o){
        timeObservers.add(o);
    }
    public void detach(TimerObserver o){
        timeObservers.remove(o);
    }
    /**
     * Backed by a plain ArrayList, so an observer attached twice is called twice, and detach
     * removes only one occurrence.
     */
    public void notify(String type,Object data) {
        for(TimerObserver observer:timeObservers){
            observer.onNotify(type,data);
        }
    }
}
