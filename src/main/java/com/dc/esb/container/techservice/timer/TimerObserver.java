/*
 * Callback that TimerManager.notify calls with an event type and payload.
 */
package com.dc.esb.container.techservice.timer;

public interface TimerObserver {
   public void onNotify(String type,Object data);
}
