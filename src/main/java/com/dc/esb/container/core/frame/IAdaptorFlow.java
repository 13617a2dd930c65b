package com.dc.esb.container.core.frame;

/**
 * 流程，用最通俗的方式讲就是图着色问题
 * 
 * 流程不提供一个记录所有执行者所共享数据的单一数据结构，这由开发者给出 <br>
 * 流程不提供事务控制,开发者提供
 * <br>
 * <br>
 * 例子1： A,B两点的数据通路是唯一的，而B->C的数据通路却可以有状态1,2,3 0,A 1,B 2,B 3,B 4,C 0所表示C不是B出口
 * 
 * 必须输入NeRafts(0)节点 +-----+ | |1->2 +--1-------2---->+ flow1 | | | | +-----+
 * 可以输出NeRafts(1,2)节点 .0 必须把流程转出去 流程1 在确定接下来的流程之后，不能不把sdo输出，因为还可以继续保持1线程，而输出统一由一个输出线程，关键些输出时的目标路由字段
 * 
 * 例子2： 在多个流程的情况下，流程可以形成一个图. 2.1,3.1,3.3 / \ 1/ \2 / _ \ /1 \2 +----+ +----+ -1>|flow1| |flow2| -2>|flow1| |flow2| <8.1 \_/ +----+ \_
 * +----+ /1 2/ 2\ / \ 3.2/ \ +----+ \ / |flow3|<----------- +----+ 给定flow1,2,3 第一条边是flow1 第二条边是1 后继nexts=flow2,边是1
 * 
 * 
 */
public interface IAdaptorFlow {

    /**
     * flow名
     */
    String getName();

    /**
     * 获得步骤数，等于ne数目加1
     */
    int steps();

    /**
     * @return 每步骤上NERAFT的名字
     */
    String[] getNodeServices();

    /**
     * 获取水线
     */
    int getWaterShed();

    /**
     * 存放了上接的流程步骤数字，直接在Flow的集合中获取 <br>
     * 上接流程只可能是平级的，一个步骤中有3+上接值，它就要在map中暂存SDO，直到其它的上接流程中的此step有到达
     * 
     */
    String[] getUpper();

    /**
     * 存放下接的流程步骤数字，直接在Flow的集合中获取
     */
    String[] getLower();

    /**
     * 设置步骤名字类型
     */
    void setNodeServices(String nodename, IAdaptorFlowRaft[] rafts);

    /**
     * 获取所有属性
     */
    IAdaptorFlowAttr getAttribute();

    /**
     * 设置属性，属性数据需要预先各房全套的属性列表
     */
    void setAttribute(IAdaptorFlowAttr attr);

}
