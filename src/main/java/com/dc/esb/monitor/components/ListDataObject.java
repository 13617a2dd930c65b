package com.dc.esb.monitor.components;

import com.dc.esb.monitor.view.DataObject;

public class ListDataObject extends DataObject {
}
