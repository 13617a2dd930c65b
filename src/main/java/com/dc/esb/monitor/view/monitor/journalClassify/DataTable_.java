package com.dc.esb.monitor.view.monitor.journalClassify;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer form of the view's DataTable of Param_ rows as the console's REST pages send it as
 * JSON (Gson): the rows and the table's filter condition.
 */
public class DataTable_ {

    /**
     * Gson maps JSON keys to these field names, so renaming a field changes the format that is
     * read and written.
     */
    private List<Param_> data;
    private String condition;

    /**
     * The rows; empty, never null, when the JSON has none.
     */
    public List<Param_> getData() {
        if (data == null) {
            data = new ArrayList<Param_>();
        }
        return data;
    }

    public String getCondition() {
        return condition;
    }
}
