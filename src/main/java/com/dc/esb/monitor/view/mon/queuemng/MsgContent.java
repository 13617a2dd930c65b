package com.dc.esb.monitor.view.mon.queuemng;

import com.dc.esb.monitor.view.DataObject;

/**
 * One message held in a queue, as the queue page lists it and shows the one chosen; the page
 * reads nothing of it beyond what DataObject gives.
 */
public class MsgContent extends DataObject {
}
