/*
 * Builds the JSON replies of the REST layer. The static builders pick a status word, and
 * buildMessage wraps the body into a Message with that status and a text. Gson writes only the
 * @Expose fields, and JsonFormatTool re-indents the output with tabs. List bodies become a
 * Message4Query built from their size and items, and Model bodies are serialised on their own.
 */
package com.dc.esb.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class Message {
	@Expose
    private String status = "";
	@Expose 
	private String message = "";
	
	public static String SUCCESS = "success";
	public static String FAILEID = "failed";
	public static String WARN = "warn";
	public static String EXCEPTION = "exception";
	public static String MULTIPLE = "multiple";
	
	public Message(){}
	
	public Message(String status,String message){
		this.status = status;
		this.message = message;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}


	public static String buildSuccessMessage(Object body){
		return buildMessage(Message.SUCCESS,body);
	}
	public static String buildWarnMessage(Object body){
		return buildMessage(Message.WARN,body);
	}
	public static String buildFieldMessage(Object body){
		return buildMessage(Message.FAILEID,body);
	}
	public static String buildExceptionMessage(Object body){
		return buildMessage(Message.EXCEPTION,body);
	}
	public static String buildMultipleMessage(Object body){
		return buildMessage(Message.MULTIPLE,body);
	}
	
	/**
	 * The type checks run in order, and Boolean, String and Exception bodies return early with
	 * their text. A null body gives an empty string rather than JSON.
	 */
	private static String buildMessage(String type,Object body){
		if(body != null){
			String info = "";
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
			if(body instanceof Boolean){
				boolean b = (Boolean)body;
				info = Boolean.toString(b);
				return JsonFormatTool.formatJson(gson.toJson(new Message(type,info)),"\t");
			}else if(body instanceof String){
				try {
					// Encoding to UTF-8 bytes and decoding them again yields the string's text,
					// which becomes the message.
					info = new String(String.valueOf(body).getBytes("utf-8"),"utf-8");
					return JsonFormatTool.formatJson(gson.toJson(new Message(type,info)),"\t");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if(body instanceof Exception){
			    // Exceptions are reported by their toString, which is the class name followed by
			    // the message.
			    info = String.valueOf(body);
			    return JsonFormatTool.formatJson(gson.toJson(new Message(type,info)),"\t");
			}
			if(!info.equals("")){
				return JsonFormatTool.formatJson(gson.toJson(new Message(type,info)),"\t");
			}
			// A list reply drops the status word: for a list of 3 items the Message4Query is built
			// from 3 and the list itself.
			if(body instanceof List){
				List list = (List)body;
				return JsonFormatTool.formatJson(gson.toJson(new Message4Query(list.size(),list)),"\t");
			}
			// Model bodies are returned as plain Gson output, without the status wrapper or the
			// tab re-indenting, and only their @Expose fields appear.
			if(body instanceof Model){
				return gson.toJson(body);
			}
			// Any other object falls back to its toString under the given status.
			info = String.valueOf(body);
			return JsonFormatTool.formatJson(gson.toJson(new Message(type,info)),"\t");
		}else{
			return "";
		}
	}
}
