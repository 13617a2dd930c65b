package com.dc.esb.container.protocol.health.interfaces;

/**
 * <p/>
 * 成功或者失败的信号定义
 * <p/>
 *
 */
public class Signal {

    /**
     * Both signals start as empty strings, but the constructor overwrites them with whatever is
     * passed, null included.
     */
    private String failure = "";
    private String success = "";

    /**
     * 创建测试信号
     *
     * @param failure 用来判断测试失败的信号
     * @param success 用来判断测试成功的信号
     */
    public Signal(String failure, String success) {
        this.failure = failure;
        this.success = success;
    }

    /**
     * 获取成功信号
     *
     * @return 成功信号
     */
    public String getSuccessfulSignal() {
        return success;
    }

    /**
     * 获取失败信号
     *
     * @return 失败信号
     */
    public String getFailureSignal() {
        return failure;
    }

    @Override
    public String toString() {
        // The output shows both signals as-is, so a null signal prints as "null".
        return "[failure=" + failure + ", success=" + success + "]";
    }

}
