/*
 * Typed variable holder whose constructor checks a name and a type string and converts the given
 * value to the Java wrapper for that type. Numeric and boolean types parse the value's toString().
 * String and date-like types keep the text itself. Invalid input is reported only through a plain
 * Exception. After construction, setValue and setName change fields without any check.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;

/**
 * 变量类
 *
 */
public class  VariableInfo implements Serializable  {

    /**
     * 整数型
     */
    public static final String TYPE_INT = "int";

    /**
     * 字符串型
     */
    public static final String TYPE_STRING = "string";
    
    /**
     * 浮点型
     */
    public static final String TYPE_DOUBLE = "double";

    /**
     * 浮点型
     */
    public static final String TYPE_FLOAT = "float";

    /**
     * 布尔型
     */
    public static final String TYPE_BOOLEAN = "boolean";

    /**
     * 长整型
     */
    public static final String TYPE_LONG = "long";

    /**
     * 日期
     */
    public static final String TYPE_DATE = "date";

    /**
     * 时间
     */
    public static final String TYPE_TIME = "time";

    /**
     * 日期时间型
     */
    public static final String TYPE_DATETIME = "dateTime";

    public static final String TYPE_INTEGER = "integer";

    private String name = "";

    private String type = "";

    private Object value = "";
    /**
     * 变量描述
     */
    private String desc = "";

    /**
     * 构造函数
     *
     * @param      name       变量名
     * @param      type        变量类型
     * @param      value       变量值
     *
     * @exception   Exception   变量名或类型为空、变量类型无效或变量值与变量类型不匹配
     */
    public VariableInfo(String name,String type,Object value) throws Exception {
        // Set by whichever branch matches the type. If none matches, or the value is null, it
        // stays false and the constructor throws.
        boolean isType = false;

        if (name ==null || name.trim().length() == 0)
            throw new Exception("变量名不能为空！");

        if (type == null || type.trim().length() == 0)
            throw new Exception("变量类型不能为空！");

        // Name and type are stored as given, untrimmed; the blank checks above trim only for the
        // test.
        this.name = name;
        this.type = type;

        // 值为空时不做类型识别，随后按无效类型处理
        if (value != null) {
        try{
            // Matching is exact and case-sensitive, so "Int" or "INT" is rejected as an invalid
            // type. The branches are separate ifs, but the constants are distinct strings, so at
            // most one runs.
            if (type.equals(Variable.TYPE_INT)) {
                isType = true;
                // An empty string becomes the zero default. Any other text must parse as a decimal
                // integer: "12" gives 12, while "1.5" or " 12" with a leading blank throws and is
                // reported as a mismatch.
                if (!value.toString().equals("")) {
                    this.value = new Integer(value.toString());
                } else {
                    this.value = new Integer("0");
                }
            }

            if (type.equals(Variable.TYPE_BOOLEAN)) {
                isType = true;
                if (!value.toString().equals("")) {
                    // Boolean parsing never fails: "true" in any letter case gives true, and
                    // anything else, such as "yes", gives false.
                    this.value = new Boolean(value.toString());
                } else {
                    this.value = new Boolean("false");
                }
            }

            if (type.equals(Variable.TYPE_DOUBLE)) {
                isType = true;
                if (!value.toString().equals("")) {
                    this.value = new Double(Double.parseDouble(value.toString()));
                } else {
                    this.value = new Double("0.0");
                }
            }

            if (type.equals(Variable.TYPE_FLOAT)) {
                isType = true;
                if (!value.toString().equals("")) {
                    this.value = new Float(value.toString());
                } else {
                    this.value = new Float("0.0");
                }
            }

            if (type.equals(Variable.TYPE_STRING)) {
                isType = true;
                // Any object is accepted and stored as its toString(), so an Integer 5 becomes
                // "5".
                this.value = value.toString();
            }

            if (type.equals(Variable.TYPE_LONG)) {
                isType = true;
                if (!value.toString().equals("")) {
                    this.value = new Long(value.toString());
                } else {
                    this.value = new Long("0");
                }
            }

            if (type.equals(Variable.TYPE_DATE)) {
                isType = true;

                // Date, time and dateTime values are stored as text with no format check.
                this.value = value.toString();
            }

            if (type.equals(Variable.TYPE_TIME)) {
                isType = true;

                this.value = value.toString();
            } 

            if (type.equals(Variable.TYPE_DATETIME)) {
                isType = true;

                this.value = value.toString();
            }

            if (type.equals(Variable.TYPE_INTEGER)) {
                isType = true;

                if (!value.toString().equals("")) {
                    this.value = new Integer(value.toString());
                } else {
                    this.value = new Integer("0");
                }
            }

        }catch(Exception e){
            // Only the message is kept; the original parsing exception is not attached as a cause.
            throw new Exception("变量值与变量类型不匹配！变量值为："+value.toString()+";变量类型为:"+type);
        }
        }

        if (!isType)
            throw new Exception("变量类型无效！");

    }

    /**
     * 构造函数
     *
     * @param      name       变量名
     * @param      type        变量类型
     * @param      value       变量值
     * @param      desc        变量描述
     *
     * @exception   Exception   变量值与变量类型不匹配
     */
    public VariableInfo(String name,String type,Object value,String desc) throws Exception {
        this(name,type,value);
        // desc is assigned only after the three-argument validation succeeds. Null is allowed and
        // reads back as "".
        this.desc = desc;
    }

    /**
     * 得到变量名
     * <p>
     *
     * @return     变量名
     *
     */
    public String getName() {
        return name;
    }

    /**
     * 得到变量类型
     * <p>
     *
     * @return     变量类型
     *
     */
    public String getType() {
        return type;
    }

    /**
     * 得到变量值
     * <p>
     *
     * @return     变量值
     *
     */
    public Object getValue() {
        if(value == null)
            return "";
        else
            return value;
    }

    /**
     * 设置变量值
     * <p>
     *
     * @param value     变量值
     *
     */
    public void setValue(Object value)
    {
        // No conversion or check against the type, so the stored value may no longer match
        // getType().
        this.value = value;
    }

    /**
     * 得到变量描述
     * <p>
     *
     * @return     变量描述
     *
     */
    public String getDescription() {
        if(this.desc == null)
            return "";
        else
            return this.desc;
    }

    /**
     * 设置变量描述
     * <p>
     *
     * @param desc  变量描述
     *
     */
    public void setDescription(String desc)
    {
        this.desc = desc;
    }
    /**
     * 设置变量名
     * <p>
     *
     * @param  name  变量名
     *
     */
    public void setName(String name)
    {
        // Unlike the constructor, this accepts null or blank names.
        this.name = name;
    }

}
