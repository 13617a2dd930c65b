/*
 * Supplies a fixed list of eleven sample strings that the test adaptors turn into fake service
 * records, building it lazily once and sharing it through a static field.
 */
package com.dc.esb.monitor.view.test;

import java.util.ArrayList;
import java.util.List;

public class TestUtil {

    private static List<String> strList = null;

    /**
     * Builds the list on the first call and then returns that same instance, so a caller that
     * changes it changes what every later caller sees.
     */
    public static List<String> getStrList() {
        if (strList == null) {
            strList = new ArrayList<String>();
            strList.add("test1");
            strList.add("test2");
            strList.add("test3");
            strList.add("test4");
            strList.add("test5");
            strList.add("4444");
            strList.add("test7");
            strList.add("test8");
            strList.add("test9");
            strList.add("test10");
            strList.add("test11");
        }
        return strList;
    }

    /**
     * Setting null makes the next getStrList call rebuild the default entries.
     */
    public static void setStrList(List<String> strList) {
        TestUtil.strList = strList;
    }

    public static void main(String[] args) {
        System.out.println(true);
        System.out.println("test");
    }
}
