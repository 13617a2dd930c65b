package com.dc.esb;

import com.dc.esb.rest.model.NotifyResultModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

public class ESBNotifyHelper {
    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Decodes the bytes as UTF-8 and checks for status "SUCCESS"; a body without status throws
     * NullPointerException rather than returning false. The admin invokers' plain answers
     * (ICompInvoker.SUCCESS, FAILED) are read as they are.
     */
    public static boolean isSuccess(byte[] ret) {
        try {
            if (ret != null && ret.length > 0 && ret[0] != '{') {
                return new String(ret, "utf-8").equals("success");
            }
            NotifyResultModel model = gson.fromJson(new String(ret,"utf-8"), NotifyResultModel.class);
            return model.getStatus().equals("SUCCESS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Unlike the byte overload, a missing status surfaces as an exception.
     */
    public static boolean isSuccess(String ret) {
        NotifyResultModel model = gson.fromJson(ret, NotifyResultModel.class);
        return model.getStatus().equals("SUCCESS");
    }
}
