/*
 * Serializable bean describing how a message header is processed: whether the transaction is
 * local, the handler class and its class paths, plus an SDO expression and a parameter index list.
 */
package com.dc.esb.proxyservice.dispose;

import com.dc.esb.proxyservice.utils.Constant;

import java.io.Serializable;

public class HeaderInfo  implements Serializable{
    /**
     * 当前交易是本地还是远程交易
     */
    private boolean isLocal;

    /**
     * 头处理的类名
     */
    private String className;

    /**
     * 头处理类的依赖路径
     */
    private String[] classPaths;
    private String sdoexpress;
    private String paramIndexs;

    public String getSdoexpress() {
		return sdoexpress;
	}

	public void setSdoexpress(String sdoexpress) {
		this.sdoexpress = sdoexpress;
	}

	/**
	 * Splits the stored index string on Constant.INDEX_SPLIT; when it is null or empty, the result
	 * is the single index "0".
	 */
	public String[] getParamIndexs() {
    	if(this.paramIndexs != null && this.paramIndexs.length() > 0){
    		return this.paramIndexs.split(Constant.INDEX_SPLIT);
    	}
		return new String[]{"0"};
	}

	public void setParamIndexs(String paramIndexs) {
		this.paramIndexs = paramIndexs;
	}

	{
        // The instance initializer runs before every constructor body, so classPaths starts as an
        // empty array unless the three-argument constructor or the setter replaces it.
        classPaths = new String[0];
    }

    public String[] getClassPaths() {
        return classPaths;
    }

    public void setClassPaths(String[] classPaths) {
        this.classPaths = classPaths;
    }

    public HeaderInfo() {
    }

    public HeaderInfo(String className, boolean isLocal) {
        this.className = className;
        this.isLocal = isLocal;
    }

    public HeaderInfo(String  className, boolean isLocal,String[] classPaths) {
        this.className = className;
        this.isLocal = isLocal;
        this.classPaths=classPaths;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }


    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
