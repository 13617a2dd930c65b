package com.dc.esb.monitor.view.logManager.invoker;

/**
 * Keys shared by log query requests and responses; each constant is the literal key string, so
 * renaming a value breaks both sides that exchange it.
 */
public interface IKeyWord {
    //柜面数据使用的关键字
    String TRADEDATE="flat_date";//交易日期
    String ORIGINAL_DATA="originalData";//交易请求信息
    String SERIOLNO="UniqueFlowNo";//唯一流水号
    String  CHANNELID="realChannel";//渠道
    String SERVICEID="immuneServiceid";//服务

    String FLOWNAME="flowname";//查询基本日志文件要素：流水号
    String STARTDATE="startdate";//开始日期
    String ENDDATE="enddate";//结束日期
    String QUERYTYPE="querytype";//查询方式
    String BUSINESSLOGQUERY="businesslogquery";//关联日志文件查询
    String RELASELOGQUERY="relaselogquery";//流水号直接查询
    String PLATFORMQUERY="platformquery";//平台日志文件查询

    String NODENAME="nodename";//节点名
    String CONTAINTYPE="containtype";//类型
    String QUERY_JOURNAL_NO="journalquery";//日志内容查询

    String KEYWORDS="keywords";//关键字
    String ADAPTOR_NODENAME = "adaptor_nodename";  // 适配器交易名称
    String CONTAINER_TYPE = "containertype";  // 容器类型
    
    // 表名
    String TABLE_NAME="tablename";
    // 选择文件列表
    String FILE_LIST="logfileList";

}
