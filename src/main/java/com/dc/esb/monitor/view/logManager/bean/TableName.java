/*
 * Keeps one process-wide table name in a static field. It also offers a lazily created singleton
 * that holds no state of its own, and getName and setName work on the static value without needing
 * getInstance.
 */
package com.dc.esb.monitor.view.logManager.bean;

public class TableName {
    
    static String name = "";
    public static TableName tableName;
    private TableName (){
    }
    public static TableName getInstance (){
        if(tableName == null){
            tableName = new TableName();
        }
        return tableName;
    }
    
    public static String getName() {
        return name;
    }
    public static void setName(String name) {
        TableName.name = name;
    }
    public static TableName getTableName() {
        return tableName;
    }
    public static void setTableName(TableName tableName) {
        TableName.tableName = tableName;
    }
    

}
