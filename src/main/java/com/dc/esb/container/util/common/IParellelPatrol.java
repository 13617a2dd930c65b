/*
 * Narrows IPatrol to TimeoutMarkable items and adds an onPatrol overload taking an int pool.
 */
package com.dc.esb.container.util.common;

public interface IParellelPatrol extends IPatrol<TimeoutMarkable>{

	void onPatrol(TimeoutMarkable t, int pool);


}
