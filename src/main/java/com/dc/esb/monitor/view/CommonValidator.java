/*
 * Input checks for the monitor's JSF forms. Two instance methods act as JSF validators that show
 * text through Util.showMsg and throw ValidatorException. Static predicates test values against
 * fixed regular expressions for names, numbers and dotted IPv4 forms. Several of them call isNull
 * first, so null or blank input gives false before any regex runs.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.util.List;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

public class CommonValidator {
    static public final MyLog log = MyLogHelper.getFactory().getLog(CommonValidator.class);
    /**
     * Semicolon-separated key=value pairs of word characters, e.g. "a=b;c_1=2"; the first pair is
     * optional, so an empty string also matches.
     */
    private static String PRO__PATTERN = "(^(\\w+=\\w+)?(;\\w+=\\w+)*)";
    private static String STR_PATTERN = "^[A-Za-z]+$";
    private static String STRNUM_PATTERN = "^[a-zA-Z0-9_]+$";
    private static Pattern spatialStr = Pattern.compile("[';=$,|]");

    public void validateNull(FacesContext context, UIComponent component, Object obj)
            throws ValidatorException {
        FacesMessage faceMesasge = null;
        // Null, empty or whitespace-only values fail here; the exception carries an empty
        // FacesMessage, and the text goes through Util.showMsg instead.
        if (obj == null || obj.toString().trim().equals("")) {
            String preMessage = "";

            if (component != null) {
                preMessage = component.getId();
            }
            faceMesasge = new FacesMessage();
            Util.showMsg("参数值不能为空");
            throw new ValidatorException(faceMesasge);
        } else if (obj.toString().startsWith(" ") || obj.toString().endsWith(" ")) {
            String preMessage = "";

            if (component != null) {
                preMessage = component.getId();
            }
            faceMesasge = new FacesMessage();
            // Reached only for non-blank values with a leading or trailing space; the text names
            // the component id and the value, e.g. " a" shows as [ a].
            Util.showMsg("参数值不能以空格开头或结尾:" + preMessage + "[" + obj + "]");
            throw new ValidatorException(faceMesasge);
        }

    }

    public void validateProp(FacesContext context, UIComponent component, Object obj)
            throws ValidatorException {
        FacesMessage faceMesasge = null;

        // obj is dereferenced at once, so this validator expects a non-null value.
        if (obj.toString().startsWith(" ") || obj.toString().endsWith(" ")) {

            String preMessage = "";
            if (component != null) {
                preMessage = component.getId();
            }
            faceMesasge = new FacesMessage();
            Util.showMsg("参数值不能以空格开头或结尾:" + preMessage + "[" + obj + "]");
            throw new ValidatorException(faceMesasge);
        }

        if (obj != null && !obj.toString().matches(PRO__PATTERN)) {
        }

    }

    public static boolean isNull(Object value) {
        // Because of trim(), a string of only spaces also counts as null.
        if (value == null || value.toString().trim().equals("")) {
            return true;
        }
        return false;
    }

    public static boolean isString(Object obj) {

        if (obj != null) {
            // STR_PATTERN needs at least one ASCII letter and nothing else, so "" and "ab1" both
            // give false.
            if (!obj.toString().matches(STR_PATTERN)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isNumber(Object value) {
        if (isNull(value)) {
            return false;
        }
        // Digits only, with no sign: "-5" and "1.0" give false, while leading zeros as in "007"
        // pass.
        return value.toString().matches("\\d+");
    }

    public static boolean isIntNumber(Object value) {
        if (!isNumber(value)) {
            return false;
        }
        // parseInt rejects digit strings beyond int range, e.g. "2147483648", which isNumber alone
        // would accept.
        try {
            Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return false;
        }

        // Zero is rejected, so "0" and "000" give false and "1" gives true.
        return Integer.parseInt(value.toString()) > 0;
    }

    public static boolean isUnicastAddr(Object value) {
        if (isNull(value)) {
            return false;
        }
        Pattern pattern = Pattern
                .compile("((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))");
        return pattern.matcher(value.toString()).matches();

    }

    public static boolean isBrodcastAddr(Object value) {//广播地址
        if (isNull(value)) {
            return false;
        }
        Pattern pattern = Pattern.compile(
                "\\b"
                        +
                        "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])" +
                        "\\." +
                        "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])" +
                        "\\." +
                        "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])" +
                        "\\.255");
        return pattern.matcher(value.toString()).matches();

    }

    public static boolean isMulticastAddr(Object value) {//组播地址
        if (isNull(value)) {
            return false;
        }
        Pattern pattern = Pattern
                .compile("((?:22[4-9]|23\\d)\\.(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){2}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))");
        if (pattern.matcher(value.toString()).matches()) {
            String[] tem = value.toString().split("\\.");
            if (Integer.parseInt(tem[0]) == 224 && Integer.parseInt(tem[1]) == 0
                    && Integer.parseInt(tem[2]) == 0 && Integer.parseInt(tem[3]) == 0) {
                return false;
            }
        }
        return pattern.matcher(value.toString()).matches();

    }

    public static boolean isIpAddr(Object value) {
        if (isNull(value)) {
            return false;
        }
        Pattern pattern = Pattern
                .compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        return pattern.matcher(value.toString()).matches();

    }

    /**
     * Returns an error message, or null when the value is non-blank and uses only letters, digits
     * and underscores.
     */
    public static String isSpatialStr(Object value) {
        if (isNull(value)) {
            return "参数不能为空值";
        }
        if (!value.toString().matches(STRNUM_PATTERN)) {
            return "不规范的参数,只能包含数字、字母和下划线:" + value.toString();
        }
        return null;
    }

    public static boolean isMutipItem(List<Param> list) {
        // Compares each pair once and returns true at the first repeated name; an empty or
        // one-item list gives false.
        for (int i = 0; i < list.size(); i++) {
            Param p = list.get(i);
            for (int j = i + 1; j < list.size(); j++) {
                Param s = list.get(j);
                if (p.getName().equals(s.getName())) {
                    return true;
                }

            }
        }
        return false;
    }

    public static void main(String[] args) {
        // Prints false, since the trailing comma falls outside STRNUM_PATTERN.
        System.out.println("e3_sw,".matches(CommonValidator.STRNUM_PATTERN));
    }

}
