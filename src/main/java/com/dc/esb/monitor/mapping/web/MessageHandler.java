/*
 * Sends data to an HTTP endpoint and returns the response content. Each method turns the map
 * entries into a query string on the base URL and opens a fresh URLConnection. The three send
 * methods then write a body with one key, whose value joins its parts with FILESEPRATOR; the
 * mapping variants also separate service entries with IDSEPRATOR. getMessage only reads, and no
 * state is shared beyond the two constants.
 */
package com.dc.esb.monitor.mapping.web;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageHandler {

    /**
     * Separates the parts inside one body value, such as a service id from its XML.
     */
    public static final String FILESEPRATOR = "@------------------------@";
    public static final String IDSEPRATOR = "@@@@@";
    public static Object sendMessage(String url, Map param,Object wfcontent,Object esbcontent,Object allto) throws IOException{
        // With an empty map the URL is used as given, with no trailing "?"; keys and values are
        // appended as their toString text, URL-encoded as UTF-8.
        if(param.size()>0){
            url = url+"?";
        }
        boolean first = true;
        // The first flag puts '&' only between pairs, so {a=1, b=2} gives base?a=1&b=2; the pair
        // order follows the map's iteration order, which for a HashMap is unspecified.
        for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if(first){
                url = url + URLEncoder.encode(String.valueOf(key), "UTF-8")+"="+URLEncoder.encode(String.valueOf(param.get(key)), "UTF-8");
                first =false;
            }
            else{
                url = url +"&"+URLEncoder.encode(String.valueOf(key), "UTF-8")+"="+URLEncoder.encode(String.valueOf(param.get(key)), "UTF-8");
            }

        }
        URL connectUrl= new URL( url);
        System.err.println("=======devuser======消息发送url:     "+url);
        URLConnection connection = connectUrl.openConnection();
        // Output must be enabled before the body can be written; over HTTP, writing to the output
        // stream sends the request as a POST.
        connection.setDoOutput(true);
        connection.connect();
        // With wf "x", esb "y" and allto "", the body is esbsession=x, FILESEPRATOR, y,
        // FILESEPRATOR, so it ends in a separator; wfcontent and esbcontent must be non-null
        // because toString is called on them.
        String temp = "esbsession="+wfcontent.toString()+FILESEPRATOR+ esbcontent.toString()+FILESEPRATOR+allto;
        System.err.println("template info:"+temp);
        // '&' would split the form body, so it is sent as a placeholder
        temp = temp.replaceAll("&", "#andtag#");
        // getBytes uses the platform default charset, so non-ASCII text is sent in the JVM's
        // default encoding.
        connection.getOutputStream().write(temp.getBytes());
        return connection.getContent();
    }

    public static Object sendMessage(String url, Map param,Object content,Object in,Object out,boolean flag) throws IOException{
        if(param.size()>0){
            url = url+"?";
        }
        boolean first = true;
        for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if(first){
                // Unlike the first method, keys and values go into the URL as raw text, with no
                // URL encoding.
                url = url + key+"="+param.get(key);
                first =false;
            }
            else{
                url = url +"&"+key+"="+param.get(key);
            }

        }
        System.err.println(url);
        URL connectUrl= new URL( url);
        System.err.println("=======devuser======消息发送url:     "+url);
        URLConnection connection = connectUrl.openConnection();
        connection.setDoOutput(true);
        connection.connect();
        // content must be a Map of String to String or the casts below throw ClassCastException; a
        // null or empty map writes no body at all.
        Map map = (Map)content;
        String temp = "";

        if (map!= null && !map.isEmpty()) {
            for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                String ServiceId = (String)iter.next();
                System.err.println("ServiceID=   :"+ServiceId);
                String xml = (String)map.get(ServiceId);
                System.err.println("xml文件=:"+xml);

                // Each entry is the id, FILESEPRATOR, the XML, then the literal texts inXml and
                // outXml joined by ###, then IDSEPRATOR.
                temp = temp + ServiceId+FILESEPRATOR + xml+"###"+"inXml"+"###"+"outXml"+IDSEPRATOR;
            }
            // Cuts the final IDSEPRATOR, so entries A and B become A, IDSEPRATOR, B.
            temp = temp.substring(0, temp.lastIndexOf(IDSEPRATOR));
            temp = temp.replaceAll("&", "#andtag#");
            temp = "esbmapping="+temp;
            connection.getOutputStream().write(temp.getBytes());
            System.err.println("template info:"+temp);
        }
        return connection.getContent();
    }

    public static Object sendMappingMessage(String url, Map param,Object content,Object in,Object out,boolean flag) throws IOException{
        if(param.size()>0){
            url = url+"?";
        }
        boolean first = true;
        for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if(first){
                url = url + key+"="+param.get(key);
                first =false;
            }
            else{
                url = url +"&"+key+"="+param.get(key);
            }

        }
        System.err.println(url);
        URL connectUrl= new URL( url);
        System.err.println("=======devuser======消息发送url:     "+url);
        URLConnection connection = connectUrl.openConnection();
        connection.setDoOutput(true);
        connection.connect();
        Map map = (Map)content;
        String temp = "";

        if (map!= null && !map.isEmpty()) {
            for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                String ServiceId = (String)iter.next();
                System.err.println("ServiceID=   :"+ServiceId);
                // Each value must be a list of at least two strings, the XML at index 0 and the
                // XPDL at index 1; a shorter list throws IndexOutOfBoundsException.
                List<String> xmlList = (List<String>)map.get(ServiceId);
                System.err.println("xml文件=:"+xmlList.get(0));
                System.err.println("xml文件=:"+xmlList.get(1));
                String xml = xmlList.get(0);
                String xpdl = xmlList.get(1);

                temp = temp + ServiceId+FILESEPRATOR + xml+"###"+xpdl+IDSEPRATOR;
            }
            temp = temp.substring(0, temp.lastIndexOf(IDSEPRATOR));
            // The joined text is URL-encoded as UTF-8 here instead of using the '&' placeholder;
            // esbmapping= is added afterwards so its '=' stays literal.
            temp = URLEncoder.encode(temp, "UTF-8");
            temp = "esbmapping="+temp;
            connection.getOutputStream().write(temp.getBytes());
            System.err.println("template info:"+temp);
        }
        return connection.getContent();
    }


    /**
     * Builds the same unencoded query string and writes no body, so over HTTP this is a plain GET.
     */
    public static Object getMessage(String url,Map param) throws IOException{
        if(param.size()>0){
            url = url+"?";
        }
        boolean first = true;
        for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if(first){
                url = url + key+"="+param.get(key);
                first =false;
            }
            else{
                url = url +"&"+key+"="+param.get(key);
            }

        }
        URL connectUrl = new URL( url);
        System.err.println(url);
        URLConnection connection = connectUrl.openConnection();
        return connection.getContent();
    }

    /**
     * Both sample contents contain '&' and non-ASCII text, which exercises the encoded query
     * string and the '&' placeholder.
     */
    public static void main(String[] args) {
        Map m = new HashMap();
        m.put("method", "updateTemplate");
        m.put("hello", "中国");
        String url = "http://localhost:7001/monitor/dataService";
        try {
            MessageHandler.sendMessage(url, m, "中国sdfgsdfgsdfgsdfgsdfg&6666dsfgsdfgsdfgsdfgdfg66666", "中国sdfgsdfgsdfgsdfgsdfg&dsfgsdfgsdfgsdfgdfg", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
